package com.pelriren.wallet.net

import com.pelriren.money.BtcRates

/** The spot feed's vocabulary: a fetching read and a cache-only read of the rate table. */
public interface RateService {
    /** The table to display, or null when none could be fetched and none is retained. */
    public suspend fun rates(): BtcRates?

    /** The retained table, if still servable, without starting a fetch. */
    public fun cachedRates(): BtcRates?
}

/**
 * The route decision: Tor off goes clearnet, Tor on with a port goes through it, and Tor on
 * without a port is refused.
 */
public fun rateFetchRoute(
    torEnabled: Boolean,
    torPort: Int?,
): RateRoute =
    when {
        // Tor off means clearnet whatever torPort holds; the port matters only when Tor is on.
        !torEnabled -> RateRoute.Clearnet
        torPort != null -> RateRoute.Tor(torPort)
        else -> RateRoute.Refused
    }
