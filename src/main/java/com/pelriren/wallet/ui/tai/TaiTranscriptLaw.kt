package com.pelriren.wallet.ui.tai

/**
 * The per-turn transcript rules in one place.
 */
object TaiTranscriptLaw {

    /** Accepted id grammar: 8 to 40 letters, digits or hyphens. */
    private val ID = Regex("^[A-Za-z0-9-]{8,40}$")

    /**
     * Anchored full match, so ids with spaces, underscores or other characters fail.
     */
    fun validId(id: String): Boolean = ID.matches(id)

    /** Whether a turn is recorded; every turn is. */
    fun seals(turn: TaiTurn): Boolean = true
}
