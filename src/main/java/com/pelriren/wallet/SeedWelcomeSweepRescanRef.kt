/*
 * Callable wrapper: invoking it suspends on the held SeedWelcomeModel's rescanForSweep and returns
 * its SweepRescan.
 */
package com.pelriren.wallet

import com.pelriren.wallet.ui.seedwelcome.SeedWelcomeModel
import com.pelriren.wallet.ui.seedwelcome.SweepRescan

internal class SeedWelcomeSweepRescanRef(private val receiver: SeedWelcomeModel) {
    suspend operator fun invoke(): SweepRescan = receiver.rescanForSweep()
}
