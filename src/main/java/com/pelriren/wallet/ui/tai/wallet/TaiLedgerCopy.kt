package com.pelriren.wallet.ui.tai.wallet

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Word rows for the AI ledger.
 */
object TaiLedgerCopy {

    const val TITLE = "AI ledger"

    /** Shown while the wallet has only cached payments to read from. */
    const val HISTORY_INCOMPLETE =
        "Your wallet is still starting — these figures read only the payments this phone had " +
            "cached, not your full history yet."

    const val EARNED = "AI earned you"
    const val COST = "Models cost you"
    const val FROM_CREDITS = "…and from credits"

    const val LSP_FEES = "LSP fees"

    /**
     * How much of what tai paid in this lane kept. [satsText] is the formatted sats figure of the
     * cut portion.
     */
    fun laneCutSentence(satsText: String): String =
        "Your lane kept $satsText sats of what tai paid you — the one-time cost of opening or " +
            "stretching the channel the money arrived through. The total above is what actually " +
            "reached this wallet."

    fun recordedSince(dayText: String): String =
        "Model costs recorded since $dayText."

    /** The web-search count line, singular for exactly one search. */
    fun searchesSentence(n: Long): String =
        if (n == 1L) "1 web search, included in the estimate above"
        else "$n web searches, included in the estimate above"

    /**
     * Unix seconds → the localized medium-style day. An out-of-range timestamp degrades to "—"
     * rather than throwing.
     */
    fun dayText(
        ts: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String = try {
        // The lower clamp maps negatives to the epoch. The upper bound lies beyond Instant's
        // range, so a huge ts still throws DateTimeException and returns "—". For example, ts = -5
        // formats as the day of 1 Jan 1970 UTC.
        val instant = Instant.ofEpochSecond(ts.coerceIn(0L, 4_000_000_000_000_000_000L))
        // Only the local date is kept, so one ts can show different days by zone. For example, ts
        // 0 is 31 Dec 1969 in America/New_York.
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .format(instant.atZone(zone).toLocalDate())
    } catch (e: DateTimeException) {
        "—"
    }
}
