package com.pelriren.wallet

import kotlinx.coroutines.flow.first

// The quiet-window wait as a drive verdict: once the engine is Ready and the claim timer has
// run for `readyQuietMillis`, report WindowEmpty.
internal suspend fun AppModel.claimDriveQuiet(readyQuietMillis: Long): ClaimOutcome {
    engineState.first { engineReady(it) }
    // The timer starts only after Ready is first seen; later states aren't rechecked.
    claimTimer(readyQuietMillis)
    return ClaimOutcome.WindowEmpty
}
