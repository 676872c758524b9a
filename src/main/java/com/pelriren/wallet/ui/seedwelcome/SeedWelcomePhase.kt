package com.pelriren.wallet.ui.seedwelcome

/** Which phase the welcome screen should show. */
sealed interface SeedWelcomePhase {
    /** The scan is running — the spinner view. */
    data object Scanning : SeedWelcomePhase

    /** The scan finished and balances are showing. */
    data object Done : SeedWelcomePhase

    /** The clock ran out mid-scan. [foundFamilies] is how many of the four layouts had shown
     *  history by then — null when nothing had come in yet. */
    data class TimedOut(val foundFamilies: Int?) : SeedWelcomePhase

    /** A preflight or hard scan failure — no balances. */
    data class Failed(val why: String) : SeedWelcomePhase
}
