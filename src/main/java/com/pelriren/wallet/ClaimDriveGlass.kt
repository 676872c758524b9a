package com.pelriren.wallet

import kotlinx.coroutines.flow.first

// Glass as a drive verdict: wait for the first foreground reading, then report ForegroundLive.
internal suspend fun AppModel.claimDriveGlass(): ClaimOutcome {
    // Suspends until a foreground reading is true; the value itself is discarded.
    foreground.first { claimDriveGlassCheck(it) }
    return ClaimOutcome.ForegroundLive
}
