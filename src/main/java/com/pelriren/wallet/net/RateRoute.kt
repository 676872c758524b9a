package com.pelriren.wallet.net

/** Which route the rate fetch takes. */
public sealed interface RateRoute {
    /** A direct fetch, used when Tor is off. */
    public data object Clearnet : RateRoute

    /** A fetch through the Tor SOCKS door on [port]. */
    public data class Tor(
        val port: Int,
    ) : RateRoute

    /** Tor is on but has no port to offer; the caller keeps its cache. */
    public data object Refused : RateRoute
}
