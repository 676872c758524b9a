package com.pelriren.money

/**
 * A BTC price snapshot: fiat units per whole BTC, keyed by currency code,
 * taken at [timeEpochSeconds].
 */
class BtcRates(perBtc: Map<String, Double>, val timeEpochSeconds: Long) {
    /** Only finite positive rates ever enter the table: a zero/negative/non-finite
     * rate would give a wrong conversion. */
    val perBtc: Map<String, Double> = perBtc.filterValues { it.isFinite() && it > 0 }

    fun supports(code: String): Boolean = code in perBtc

    /** Fiat → sats at this snapshot. The rate is per WHOLE BTC, so
     * sats = fiat / perBtc · 1e8. Null where the fiat is unknown, the amount
     * is negative or non-finite, or the result cannot stand as sats. */
    fun satsForFiat(amount: Double, code: String): Long? {
        // Codes dropped for a non-positive rate are unknown here, so the division below never has
        // a zero divisor.
        val rate = perBtc[code] ?: return null
        if (!amount.isFinite() || amount < 0) return null
        // At a rate of 100,000 per BTC, 50 fiat is 0.0005 BTC, which is 50,000 sats.
        val sats = (amount / rate) * 1e8
        // The check runs before rounding, so Math.round never has to clamp.
        if (!sats.isFinite() || sats > 2.1e15) return null // > MAX_SATS
        return Math.round(sats)
    }

    /** Exact sats at this snapshot, as a fiat amount. Null where the fiat
     * is unknown. */
    fun fiatForSats(sats: Long, code: String): Double? {
        requireSats(sats)
        val rate = perBtc[code] ?: return null
        // At a rate of 100,000 per BTC, 50,000 sats gives 50.0.
        return (sats.toDouble() / 1e8) * rate
    }
}
