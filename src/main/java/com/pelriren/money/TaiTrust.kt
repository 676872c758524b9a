/*
 * Assigns a trust level to each turn from who spoke and which route answered; only MARKET_DERIVED
 * is quarantined.
 */
package com.pelriren.money

enum class TaiTrust {
    USER_SAID,
    TAI_INFERRED,
    PROVIDER_DERIVED,
    MARKET_DERIVED,
    ;

    val quarantined: Boolean get() = this == MARKET_DERIVED

    companion object {
        /**
         * Order matters: the market prefix is tested before parse, so "hekte:market" is
         * MARKET_DERIVED even though parse reads it as source HEKTE.
         */
        fun forTurn(isTaiTurn: Boolean, route: String?): TaiTrust = when {
            !isTaiTurn -> USER_SAID
            route == null -> PROVIDER_DERIVED
            route in TaiRoute.failureLabels -> TAI_INFERRED
            TaiRoute.isMarketDerived(route) -> MARKET_DERIVED
            // Unparseable routes such as "foo" fall through to PROVIDER_DERIVED.
            TaiRouteLabel.parse(route)?.source == TaiRouteLabel.Source.LOCAL -> TAI_INFERRED
            else -> PROVIDER_DERIVED
        }
    }
}
