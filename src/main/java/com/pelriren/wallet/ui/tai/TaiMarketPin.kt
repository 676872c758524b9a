package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiMarketModelName

/// Everything the market-model pin selector says, kept in one place.
object TaiMarketPin {

    fun rowTitle(label: String): String =
        "${TaiMarketModelName.framedDisplayName(label)} · advertised on the market — the race decides"

    /// How long ago a model was seen on the market, coarsely. A `null`
    /// lastSeen says the time is unknown; a future time says the other
    /// clock is ahead.
    fun seenLine(lastSeen: Long?, now: Long): String {
        if (lastSeen == null) return "seen on the market — when, unknown"
        // The age is in the same units as lastSeen, which is seconds. Integer division rounds
        // down: 119 gives "1 minute", 3599 gives "59 minutes", and 7200 gives "2 hours".
        val age = now - lastSeen
        // A negative age is caught before the buckets, so no "-3 minutes ago" can appear.
        if (age < 0) return "seen on the market — its clock is ahead of this phone's"
        return when {
            age < 60 -> "seen on the market just now"
            age < 3_600 -> { val m = age / 60; "seen on the market $m minute${if (m == 1L) "" else "s"} ago" }
            age < 86_400 -> { val h = age / 3_600; "seen on the market $h hour${if (h == 1L) "" else "s"} ago" }
            else -> { val d = age / 86_400; "seen on the market $d day${if (d == 1L) "" else "s"} ago" }
        }
    }

    const val DECLARED_NOT_SEEN = "declared by your companion — not seen on the market yet"

    /// The note under a row: when the model was seen, or that it was only
    /// declared and never seen on the market.
    fun rowNote(catalog: TaiMarketModels, label: String, now: Long): String {
        // A model that was never observed gets the declared-only line. That differs from an
        // observed model whose lastSeen is null, which reads "when, unknown".
        val observed = catalog.observation(label)
            ?: return DECLARED_NOT_SEEN
        return seenLine(observed.lastSeen, now)
    }

    /// What there is to say when the market has not been seen quoting any model.
    const val NONE_SEEN_YET = "no model has been seen on the market yet"

    /// The first row of the selector: no model pinned, the first to answer wins.
    const val ANY_ROW_TITLE = "Hekte (any) · first to answer"

    /// The label for the pin field.
    const val HEADING = "Which market model"

    const val CAPTION = "advertised on the market — the race decides"
}
