package com.pelriren.wallet.ui.tai.worker

import java.util.Locale

/**
 * Dollar display for envelope amounts. Sats are the stored amounts; dollars are derived at a
 * fixed reference rate of 1,000,000 msat per dollar, for display and for the grant/raise
 * form's dollar input ([satsForUsd]).
 */
object EnvelopeUsd {

    /**
     * The sats value of a USD amount: the product rounds half-even to whole msat first, and
     * only then is it truncated to sats. Negative, zero or non-finite inputs give 0; a
     * product past the Long range saturates.
     */
    fun satsForUsd(usd: Double, msatPerUsd: Double = WorkerWire.ENVELOPE_MSAT_PER_USD): Long {
        if (!usd.isFinite() || usd <= 0.0) return 0L
        if (!msatPerUsd.isFinite() || msatPerUsd <= 0.0) return 0L
        // Example: $0.0025 × 1,000,000 = 2,500 msat, which truncates to 2 sats. The default $0.50
        // gives 500,000 msat, so 500 sats.
        val roundedMsat = kotlin.math.round(usd * msatPerUsd)
        // Returns the sats form of Long.MAX_VALUE msat rather than leaning on toLong's clamping.
        if (!roundedMsat.isFinite() || roundedMsat > Long.MAX_VALUE.toDouble()) return Long.MAX_VALUE / 1_000L
        return roundedMsat.toLong() / 1_000L // truncate toward zero
    }

    /** Dollars from a msat amount at the fixed reference rate (display only). */
    fun usdOf(msat: Long, msatPerUsd: Double = WorkerWire.ENVELOPE_MSAT_PER_USD): Double =
        if (msat <= 0L || msatPerUsd <= 0.0) 0.0 else msat / msatPerUsd

    /**
     * "$4.23" — two decimals; negative or non-finite values show as "$0.00". Locale.ROOT
     * keeps the decimal point whatever the device locale.
     */
    fun usdText(usd: Double): String =
        String.format(Locale.ROOT, "$%.2f", if (usd.isFinite() && usd >= 0.0) usd else 0.0)

    /** "$x spent of tai's $y spending cap, at today's rate": every draw, models and hiring alike. */
    fun capGlance(spentHwMsat: Long, grantedMsat: Long): String {
        val spentUsd = usdText(usdOf(spentHwMsat))
        val capUsd = capText(usdOf(grantedMsat))
        return "$spentUsd spent of tai's $capUsd spending cap, at today's rate"
    }

    /** "$x left today" for a per-day envelope, "$x left" otherwise. */
    fun remainingGlance(remainingMsat: Long, period: EnvelopePeriod): String {
        val perPeriod = if (period == EnvelopePeriod.PER_DAY) " left today" else " left"
        return "${usdText(usdOf(remainingMsat))}$perPeriod"
    }

    /** Whole dollars ("$5") when the value is whole, else two decimals; negative or
     *  non-finite values show as "$0". Locale.ROOT, as in [usdText]. */
    fun capText(usd: Double): String {
        val v = if (usd.isFinite() && usd >= 0.0) usd else 0.0
        // Whole values of 1e15 or more take the two-decimal branch. 5.0 shows "$5" and 4.5 shows
        // "$4.50".
        return if (v == kotlin.math.floor(v) && v < 1e15) {
            String.format(Locale.ROOT, "$%.0f", v)
        } else {
            String.format(Locale.ROOT, "$%.2f", v) // fractional dollars
        }
    }

    /** The grant/raise field's default in sats, derived from [DEFAULT_DAILY_USD_CAP]. */
    val DEFAULT_DAILY_SATS: Long = satsForUsd(DEFAULT_DAILY_USD_CAP)

    /** The default daily cap in dollars. */
    const val DEFAULT_DAILY_USD_CAP: Double = 0.5
}
