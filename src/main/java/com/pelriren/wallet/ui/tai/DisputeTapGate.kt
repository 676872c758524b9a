package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRoute

/**
 * Pure rules for when the dispute tap is offered.
 */
object DisputeTapGate {

    /** A market-derived route that is not a failure label; an absent route is not a market answer. */
    fun isMarketAnswer(route: String?): Boolean =
        route != null &&
            route !in TaiRoute.failureLabels &&
            TaiRoute.isMarketDerived(route)

    /** Offered only for a priced market answer in an open window, with nothing tapped, pending or in flight. */
    fun shouldOffer(
        marketAnswer: Boolean,
        pricedOnGlass: Boolean,
        windowOpen: Boolean,
        alreadyTapped: Boolean,
        tapPending: Boolean,
        turnInFlight: Boolean,
    ): Boolean =
        marketAnswer && pricedOnGlass && windowOpen &&
            !alreadyTapped && !tapPending && !turnInFlight
}
