/*
 * Names the route strings a turn can carry and classifies them. Failure labels and any value
 * starting with the market prefix render plain, and TaiTrust.forTurn reuses the same checks to
 * assign trust.
 */
package com.pelriren.money

object TaiRoute {
    const val CONTRACT_VERSION = 2

    const val MARKET_PREFIX = "hekte:"

    const val MARKET_ROUTE = "hekte:market"

    const val NOT_CONNECTED = "not-connected"

    const val EXHAUSTED = "routes-exhausted"

    const val UNREACHABLE = "companion-unreachable"

    const val BAD_REPLY = "companion-bad-reply"

    const val BOND_REFUSED = "companion-bond-refused"

    const val NO_ANSWER_YET = "companion-no-answer"

    const val PHONE_REFUSED = "phone-refused"

    const val HIRE_LOST = "hire-lost"

    /**
     * rendersPlain and TaiTrust.forTurn both test membership here, so a new failure constant is
     * treated as a failure only once it is added to this set.
     */
    val failureLabels: Set<String> = setOf(
        NOT_CONNECTED,
        UNREACHABLE,
        BAD_REPLY,
        BOND_REFUSED,
        PHONE_REFUSED,
        NO_ANSWER_YET,
        EXHAUSTED,
        HIRE_LOST,
    )

    /**
     * A plain prefix match, so MARKET_ROUTE and any other "hekte:…" value qualify; null never
     * does.
     */
    fun isMarketDerived(route: String?): Boolean =
        route != null && route.startsWith(MARKET_PREFIX)

    /**
     * null is not in failureLabels and fails the prefix test, so rendersPlain(null) is false.
     */
    fun rendersPlain(route: String?): Boolean = route in failureLabels || isMarketDerived(route)
}
