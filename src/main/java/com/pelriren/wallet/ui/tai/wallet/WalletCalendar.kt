package com.pelriren.wallet.ui.tai.wallet

import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Maps a {@link WalletPeriod} to a half-open `[from, to)` unix-seconds window. {@code now},
 * {@code zone} and {@code firstDayOfWeek} are injected so callers (and tests) pin them.
 */
data class WalletCalendar(
    val zone: ZoneId,
    val firstDayOfWeek: DayOfWeek,
    val now: Instant,
) {
    /**
     * Pre-epoch instants become 0 and later ones stop at MAX_TS, so every window bound stays in
     * [0, MAX_TS].
     */
    private fun Instant.clampTs(): Long = epochSecond.coerceAtLeast(0L).coerceAtMost(MAX_TS)

    private fun ZonedDateTime.clampTs(): Long = toInstant().clampTs()

    /**
     * The end is the next local midnight, not from + 86_400, so a day with a DST shift spans 23 or
     * 25 hours.
     */
    private fun dayWindow(d: LocalDate): WalletWindow =
        WalletWindow(
            from = d.atStartOfDay(zone).clampTs(),
            to = d.plusDays(1).atStartOfDay(zone).clampTs(),
        )

    /**
     * previousOrSame keeps d when it already falls on firstDayOfWeek.
     */
    private fun weekStart(d: LocalDate): LocalDate =
        d.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))

    private fun weekWindow(d: LocalDate): WalletWindow {
        val start = weekStart(d)
        return WalletWindow(
            from = start.atStartOfDay(zone).clampTs(),
            to = start.plusWeeks(1).atStartOfDay(zone).clampTs(),
        )
    }

    private fun monthWindow(d: LocalDate): WalletWindow {
        val start = d.withDayOfMonth(1)
        return WalletWindow(
            from = start.atStartOfDay(zone).clampTs(),
            to = start.plusMonths(1).atStartOfDay(zone).clampTs(),
        )
    }

    private fun yearWindow(d: LocalDate): WalletWindow {
        val start = d.withDayOfYear(1)
        return WalletWindow(
            from = start.atStartOfDay(zone).clampTs(),
            to = start.plusYears(1).atStartOfDay(zone).clampTs(),
        )
    }

    /** Named relative windows; unknown name → null. */
    fun relativeInterval(name: String): WalletWindow? {
        // "Today" is the calendar date in zone, so the same instant can map to different days in
        // different zones.
        val today = now.atZone(zone).toLocalDate()
        return when (name) {
            "today" -> dayWindow(today)
            "yesterday" -> dayWindow(today.minusDays(1))
            "this_week" -> weekWindow(today)
            "last_week" -> weekWindow(weekStart(today).minusDays(1))
            "this_month" -> monthWindow(today)
            "last_month" -> monthWindow(today.withDayOfMonth(1).minusDays(1))
            "this_year" -> yearWindow(today)
            "last_year" -> yearWindow(today.withDayOfYear(1).minusDays(1))
            "all" -> WalletWindow.ALL
            else -> null
        }
    }

    /** `period` windows: no period → all, a relative window, or a trailing N-day span ending now. */
    fun interval(period: WalletPeriod?): WalletWindow? = when (period) {
        null -> WalletWindow.ALL
        is WalletPeriod.LastDays -> {
            // Example with n = 7 and now = 1_000_000: from = 1_000_000 - 604_800 = 395_200 and to
            // = 1_000_001.
            val from = now.minusSeconds(period.n * 86_400L).clampTs()
            val to = now.clampTs() + 1 // inclusive of the present second
            WalletWindow(from, to)
        }
        is WalletPeriod.Relative -> relativeInterval(period.name)
    }

    /**
     * A transaction's bucket start (unix seconds, the bucket's zone midnight for day/week/month);
     * null for an out-of-range timestamp or another grouping.
     */
    fun bucketStart(ts: Long, by: WalletGroup.By): Long? {
        // Instant.ofEpochSecond and atZone throw DateTimeException outside the supported range.
        // That case yields null instead of a bucket.
        val date = try {
            Instant.ofEpochSecond(ts).atZone(zone).toLocalDate()
        } catch (e: DateTimeException) {
            return null
        }
        // Week buckets start on firstDayOfWeek, so the locale used by device() changes week
        // grouping.
        return when (by) {
            WalletGroup.By.DAY -> dayWindow(date).from
            WalletGroup.By.WEEK -> weekWindow(date).from
            WalletGroup.By.MONTH -> monthWindow(date).from
            else -> null
        }
    }

    companion object {
        /** Upper bound for every window bound, in unix seconds. */
        const val MAX_TS: Long = 4_000_000_000_000_000_000L

        /** The live device calendar: system zone, locale week start, `now` read once by the caller. */
        fun device(now: Instant = Instant.now(), locale: Locale = Locale.getDefault()): WalletCalendar =
            WalletCalendar(ZoneId.systemDefault(), WeekFields.of(locale).firstDayOfWeek, now)
    }
}
