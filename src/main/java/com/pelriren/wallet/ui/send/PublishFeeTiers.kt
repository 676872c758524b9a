package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.FeeTiers

/** Publishes an on-chain send's fee tiers. */
suspend fun publishFeeTiers(model: ConfirmModel, tiers: FeeTiers) {
    // Replaces earlier tiers outright; nothing is merged with the previous value.
    model._feeTiers.value = tiers
}
