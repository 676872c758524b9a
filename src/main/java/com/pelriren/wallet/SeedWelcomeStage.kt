package com.pelriren.wallet

import com.pelriren.wallet.ui.seedwelcome.SeedWelcomeModel
import com.pelriren.wallet.ui.seedwelcome.SweepConfirmModel

/**
 * The stages of the first-launch welcome flow that the Activity renders.
 */
sealed interface SeedWelcomeStage {
    /**
     * Plain classes, not data classes: two stages with equal models are still distinct by
     * identity.
     */
    class Look(val model: SeedWelcomeModel) : SeedWelcomeStage

    class Sweep(val model: SeedWelcomeModel, val confirm: SweepConfirmModel) : SeedWelcomeStage
}
