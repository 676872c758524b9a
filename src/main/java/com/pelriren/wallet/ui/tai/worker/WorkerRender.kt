package com.pelriren.wallet.ui.tai.worker

/** The worker's number rendering helpers. */
object WorkerRender {

    /** The comma-grouped number: `1,250`; negatives get a leading minus sign. */
    fun grouped(sats: Long): String {
        // The digits are grouped from the right by reversing. For example, 1250 becomes "0521",
        // then "052,1", then "1,250".
        val raw = kotlin.math.abs(sats).toString()
        val body = buildString {
            raw.reversed().forEachIndexed { index, ch ->
                if (index > 0 && index % 3 == 0) append(',')
                append(ch)
            }
        }.reversed()
        // The sign is the typographic minus (U+2212), not an ASCII hyphen.
        return (if (sats < 0L) "−" else "") + body
    }

    /** The grouped ` sats` figure (`1,250 sats`). */
    fun satsText(sats: Long): String = grouped(sats) + " sats"

    /** The grouped figure with the unit agreeing in number: `1 sat` for exactly one, `2 sats` after. */
    fun satsPhrase(sats: Long): String =
        grouped(sats) + if (sats == 1L) " sat" else " sats"
}
