package com.pelriren.wallet.wake

import com.pelriren.wallet.ClaimOutcome

/** The possible outcomes of a background sweep. */
sealed interface SweepResult {
    /** The app was on screen, so the sweep did not run. */
    data object SkippedForeground : SweepResult

    /** The sweep was left to a later wake. */
    data object DeferredToWake : SweepResult

    /** There is no wallet to sweep. */
    data object NoWallet : SweepResult

    /** The sweep could not proceed because the engine was stuck. */
    data object Wedged : SweepResult

    /** The claim ran and ended with [outcome]. */
    data class Ended(val outcome: ClaimOutcome) : SweepResult
}
