package com.pelriren.wallet.ui.seedwelcome

/** Which phase the import screen should show: reading the input, scanning, done, or failed. */
sealed interface GuestImportPhase {
    /** The input is being read. */
    data object Reading : GuestImportPhase

    /** The scan is running — the spinner view. */
    data object Scanning : GuestImportPhase

    /** The import finished. */
    data object Done : GuestImportPhase

    /** The flow stopped. [why] is the user-facing sentence naming what was wrong. */
    data class Failed(val why: String) : GuestImportPhase
}
