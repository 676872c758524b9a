package com.pelriren.wallet

import kotlinx.coroutines.flow.first

// The gone terminal as a drive verdict: wait until the engine needs setup, then report NoWallet.
internal suspend fun AppModel.claimDriveGone(): ClaimOutcome {
    // Suspends until NeedsSetup arrives; Ready, Syncing and Failed readings are skipped.
    engineState.first { engineNeedsSetup(it) }
    return ClaimOutcome.NoWallet
}
