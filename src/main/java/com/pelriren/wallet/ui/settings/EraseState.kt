package com.pelriren.wallet.ui.settings

/**
 * Confirmation state for erasing everything in the app. The confirm action only enables once the
 * user has both ticked the vow checkbox and typed the word "erase".
 */
data class EraseState(
    /** Has the "I understand this deletes everything permanently" checkbox been ticked? */
    val vowChecked: Boolean = false,
    /** What the user has typed into the confirmation field. */
    val typed: String = "",
    val phase: ErasePhase = ErasePhase.Armed,
    val error: String? = null,
) {
    /** "Erase everything" only enables once BOTH the vow box is ticked AND the word matches. */
    val armed: Boolean get() = vowChecked && typedMatches

    /** Whether the typed text, ignoring surrounding whitespace and case, is the word "erase". */
    val typedMatches: Boolean get() = typed.trim().equals("erase", ignoreCase = true)
}
