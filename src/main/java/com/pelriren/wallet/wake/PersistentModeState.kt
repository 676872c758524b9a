package com.pelriren.wallet.wake

/**
 * What is known about staying connected in the background.
 *
 * `asking` means the battery-exemption request has been shown and its answer
 * has not been read back yet.
 */
data class PersistentModeState(
    val wanted: Boolean = false,
    val exemptionHeld: Boolean = false,
    val running: Boolean = false,
    val asking: Boolean = false,
    /** The sentence returned by the most recent move. */
    val verdict: String? = null,
) {
    /** Wanted, exempted and running at once. */
    val armed: Boolean get() = wanted && exemptionHeld && running
}
