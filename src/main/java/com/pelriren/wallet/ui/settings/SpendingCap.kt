package com.pelriren.wallet.ui.settings

import com.pelriren.money.satsFormatted
import java.util.Locale

/**
 * The spending-cap screen's field reader: turns the typed text into a cap, no cap, or a
 * refusal, and words what each reading means.
 */
object SpendingCap {

    /**
     * One reading of the field.
     *
     * @property NoCap the field is empty or zero — nothing to store.
     * @property Cap a number of sats that [confirmation] states its consequence for.
     * @property Rejected the text is not a cap at all (a letter, a symbol, or too many
     *   digits) — [why] is the sentence the screen shows.
     */
    sealed interface Outcome {
        data object NoCap : Outcome
        data class Cap(val sats: Long) : Outcome
        data class Rejected(val why: String) : Outcome
    }

    /** The stored preference key. */
    const val KEY = "maxJitFeeSats"

    /**
     * Reads the field text.
     *
     * An empty (or all-blank) field is "no cap". Any character that is not an ASCII digit
     * after trimming is rejected, as is a number with more than [MAX_MONEY_DIGITS] digits
     * or one that does not fit a Long. Reading as `0` is "no cap".
     */
    fun read(raw: String): Outcome {
        // trim() strips only surrounding whitespace, so " 500 " reads as 500 while "1 000" fails
        // the digit check below.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return Outcome.NoCap
        val digits = trimmed.filter { it in '0'..'9' }
        // Any dropped character means a non-digit: a sign, comma, point, inner space, or a digit
        // outside ASCII '0'..'9'. So "-5" and "1,000" are rejected, not read as numbers.
        if (digits.length != trimmed.length) return Outcome.Rejected(NOT_A_NUMBER_SENTENCE)
        // Leading zeros count toward the limit: twenty zeros followed by 1 is rejected, though its
        // value is 1. Sixteen digits top out at 9,999,999,999,999,999, well inside Long's range.
        if (digits.length > MAX_MONEY_DIGITS) return Outcome.Rejected(TOO_MANY_DIGITS_SENTENCE)
        val sats = digits.toLongOrNull() ?: return Outcome.Rejected(TOO_MANY_DIGITS_SENTENCE)
        // Leading zeros fall away here: "0042" reads as Cap(42), and "000" is NoCap, just like an
        // empty field.
        return if (sats == 0L) Outcome.NoCap else Outcome.Cap(sats)
    }

    /** The field text for a stored cap; zero or less shows as empty (no cap). */
    fun storedText(storedSats: Long): String = if (storedSats > 0) storedSats.toString() else ""

    /** The text the field should hold after a reading — a rejection keeps the previous text. */
    fun fieldText(outcome: Outcome, previous: String): String = when (outcome) {
        is Outcome.Rejected -> previous
        is Outcome.NoCap -> ""
        is Outcome.Cap -> outcome.sats.toString()
    }

    /** The one sentence the screen shows for a reading. */
    fun confirmation(outcome: Outcome, locale: Locale = Locale.getDefault()): String = when (outcome) {
        is Outcome.Rejected -> outcome.why
        is Outcome.NoCap -> NO_CAP_SENTENCE
        is Outcome.Cap ->
            if (outcome.sats < SUSPICIOUSLY_LOW_SATS) {
                "Cap set: ${satsFormatted(outcome.sats, locale)} sats. That is below what " +
                    "opening a lightning lane normally costs, so lightning requests will " +
                    "be refused until you raise it."
            } else {
                "Cap set: ${satsFormatted(outcome.sats, locale)} sats. A setup fee above " +
                    "this is refused before it becomes a request."
            }
    }

    /**
     * Whether this reading should render as a caution.
     *
     * @return true for [Outcome.Rejected] and for [Outcome.Cap]s below
     *   [SUSPICIOUSLY_LOW_SATS]; false for other caps and for [Outcome.NoCap].
     */
    fun isWarning(outcome: Outcome): Boolean = when (outcome) {
        is Outcome.Rejected -> true
        is Outcome.NoCap -> false
        is Outcome.Cap -> outcome.sats < SUSPICIOUSLY_LOW_SATS
    }

    /**
     * The caution for a cap that is already stored: the same sentence as a fresh reading
     * when the stored cap is positive and below [SUSPICIOUSLY_LOW_SATS], otherwise null.
     */
    fun standingWarning(storedSats: Long, locale: Locale = Locale.getDefault()): String? =
        if (storedSats > 0 && storedSats < SUSPICIOUSLY_LOW_SATS) {
            // Reuses the fresh-reading wording, so a stored cap of 999 shows the same caution as
            // typing 999. A cap of 1000 or more, or no stored cap, gives null.
            confirmation(Outcome.Cap(storedSats), locale)
        } else {
            null
        }

    const val NO_CAP_SENTENCE =
        "No cap — Quillmark will show you any setup fee before you share a request."
    const val NOT_A_NUMBER_SENTENCE =
        "a cap is a number of sats — letters and symbols can't be one"
    const val TOO_MANY_DIGITS_SENTENCE =
        "that's more sats than will ever exist — no cap was set"

    /**
     * Below this a cap is lower than opening a lightning lane normally costs, so lightning
     * requests would be refused.
     */
    const val SUSPICIOUSLY_LOW_SATS = 1_000L

    /** More digits than this is past the total supply of sats. */
    const val MAX_MONEY_DIGITS = 16
}
