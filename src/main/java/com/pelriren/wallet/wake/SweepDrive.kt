package com.pelriren.wallet.wake

import com.pelriren.wallet.ClaimOutcome

/** What a background sweep needs from the app. */
interface SweepDrive {
    /** Whether the app is on screen. */
    fun isForeground(): Boolean

    /**
     * Starts a sweep window of at most [budgetMillis]; [onOutcome] receives the
     * claim's outcome. Returns whether the window was started.
     */
    fun startSweepWindow(onOutcome: (ClaimOutcome) -> Unit, budgetMillis: Long): Boolean
}
