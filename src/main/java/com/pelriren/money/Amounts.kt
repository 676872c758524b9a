package com.pelriren.money

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/** The largest sat amount (21M BTC). */
const val MAX_SATS = 2_100_000_000_000_000L

/** Satoshis are an absolute ledger quantity — negative values never mean debt. */
internal fun requireSats(sats: Long) {
    require(sats >= 0) { "sats must be non-negative, got $sats" }
}

/** Exact decimal bitcoin with no separators (8 places, losslessly trimmed). */
fun btcFormatted(sats: Long): String {
    // toPlainString avoids exponent form, so 1 sat gives "0.00000001" and 150,000,000 sats gives
    // "1.5".
    requireSats(sats)
    // Amounts are whole sats, not fractions of a bitcoin, so zeros only pad to
    // satoshi precision and must be stripped losslessly.
    return BigDecimal(sats).movePointLeft(8).stripTrailingZeros().toPlainString()
}

/** The one fixed grouping locale for the sats unit, so a sats amount
 * reads identically across device language modes. The bitcoin DECIMAL
 * is a numeral, not grouped prose, so it stays dot-decimal everywhere —
 * fiat uses the same fixed grouping. */
val SATS_GROUPING_LOCALE: Locale = Locale.US


/** Thousands-grouped sats number (e.g. 1,234,567) in the fixed grouping locale. */
fun satsFormatted(sats: Long, locale: Locale = Locale.getDefault()): String {
    requireSats(sats)
    // The locale argument is not consulted, so 1234567 always gives "1,234,567" whatever the
    // device language.
    return NumberFormat.getNumberInstance(SATS_GROUPING_LOCALE).format(sats)
}

/** The bare amount TEXT in the user's chosen unit — no unit word, no
 * LTR isolate. */
fun amountNumber(sats: Long, btc: Boolean, locale: Locale = Locale.getDefault()): String =
    if (btc) btcFormatted(sats) else satsFormatted(sats, locale)

/** An amount with its unit word in the user's chosen unit — sats by default,
 * BTC when the setting is on. */
fun amountDisplay(sats: Long, btc: Boolean, locale: Locale = Locale.getDefault()): String =
    if (btc) "${btcFormatted(sats)} BTC" else "${satsFormatted(sats, locale)} sats"

/** Remaining time as a whole-unit phrase ("6 hours"), with minutes as the
 * floor so the remainder never reads "0 minutes". */
fun requestTimeLeft(remainingSeconds: Long): String {
    // Negative input throws instead of returning a phrase.
    require(remainingSeconds >= 0) { "remaining must be non-negative" }
    // Checks run from the largest unit down and integer division truncates, so 47 hours reads "1
    // day" and 71 hours reads "2 days". Anything under two minutes reads "1 minute".
    return when {
        remainingSeconds >= 2 * 86_400 -> "${remainingSeconds / 86_400} days"
        remainingSeconds >= 86_400 -> "1 day"
        remainingSeconds >= 2 * 3_600 -> "${remainingSeconds / 3_600} hours"
        remainingSeconds >= 3_600 -> "1 hour"
        remainingSeconds < 2 * 60 -> "1 minute"
        else -> "${maxOf(1, remainingSeconds / 60)} minutes"
    }
}

/**
 * A fiat quote rendered as one plain amount with its fiat code, in ONE
 * number grammar across all fiats: a COMMA thousands separator and a
 * "."-decimal fraction with two digits ("100,000.00 EUR").
 * A structurally invalid value (negative, non-finite) yields null.
 */
fun fiatDisplay(value: Double, code: String): String? {
    // NaN would pass the `value < 0` test, so isFinite also has to reject it, along with the
    // infinities.
    if (!value.isFinite() || value < 0) return null
    val fmt = NumberFormat.getNumberInstance(SATS_GROUPING_LOCALE)
    // Fixing both bounds at 2 makes 1.5 render as "1.50", so 100000.0 with "EUR" gives "≈
    // 100,000.00 EUR".
    fmt.minimumFractionDigits = 2
    fmt.maximumFractionDigits = 2
    return "≈ ${fmt.format(value)} $code"
}
