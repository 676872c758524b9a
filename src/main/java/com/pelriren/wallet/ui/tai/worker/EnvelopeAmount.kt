package com.pelriren.wallet.ui.tai.worker

import com.pelriren.money.MAX_SATS

/**
 * The grant field is a whole number of sats and nothing else: not currency, not a
 * display string.
 */
object EnvelopeAmount {

    /** What the field holds: an amount, nothing, or something that is not a number. */
    sealed interface Outcome {
        data object Empty : Outcome   // the field is blank
        data class Rejected(val why: String) : Outcome
        data class Amount(val sats: Long) : Outcome
    }

    /**
     * Read the field, answering for itself.
     *
     * ASCII digits only, checked before parsing: `String.toLongOrNull()` alone would
     * also accept a leading sign.
     */
    fun read(raw: String): Outcome {
        val digits = raw.trim()
        // Whitespace-only input counts as Empty, not Rejected.
        if (digits.isEmpty()) return Outcome.Empty
        // Interior spaces, signs, separators and non-ASCII digits are all rejected here.
        if (digits.any { it !in '0'..'9' }) return Outcome.Rejected("an allowance is a number of sats — letters and symbols can't be one")
        // Too many digits, or more than the whole supply of 2.1 × 10^15 sats, is rejected.
        val sats = digits.takeIf { it.length <= MAX_DIGITS }?.toLongOrNull()?.takeIf { it <= MAX_SATS }
            ?: return Outcome.Rejected("that's more sats than will ever exist — nothing was granted")
        // Zero is refused: clearing an envelope is a revoke, not a grant.
        if (sats == 0L) return Outcome.Rejected("zero sats is not an envelope — revoke it instead, which needs no confirmation")
        // Amount always holds a value from 1 through 2_100_000_000_000_000.
        return Outcome.Amount(sats)
    }

    /** The number, or null when it is not one the field will accept. */
    fun sats(raw: String): Long? = (read(raw) as? Outcome.Amount)?.sats

    /**
     * Sixteen is the digit count of 2_100_000_000_000_000. Leading zeros count too, so a
     * 17-character "00…01" is rejected.
     */
    private const val MAX_DIGITS = 16 // 2.1 × 10^15 sats — the whole supply, at the outside
}
