package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiMarketModelName
import com.pelriren.money.TaiRouteLabel

/**
 * Hekte's place on the tai menu: the market road, paid in sats from the
 * phone's spending envelope. It is offered only when the companion
 * declares a per-turn budget and lists a Hekte route, and armed only while
 * "let tai hire" is on and the envelope holds at least one sat.
 */
object TaiHekteRoute {

    /** The default per-turn budget, in sats. */
    const val DEFAULT_BUDGET_SAT = 200L
    /** The largest per-turn budget a declaration may carry, in sats. */
    const val MAX_BUDGET_SAT = 1_000_000L

    const val CAPTION = "the market · sats from your envelope"
    const val UNDECLARED_CAPTION =
        "the default road — your companion hasn't declared its per-turn " +
            "budget; set one in its config on your Mac"
    const val DISARMED_CAPTION =
        "needs \"let tai hire\" on, and sats in your envelope"

    /**
     * Built from the caption constants, so editing a caption changes its row title too. A template
     * of consts stays a compile-time constant.
     */
    const val ROW_TITLE =
        "Hekte · $CAPTION"
    const val ROW_TITLE_UNDECLARED =
        "Hekte · $UNDECLARED_CAPTION"
    const val ROW_TITLE_DISARMED =
        "Hekte · $DISARMED_CAPTION"

    /** Is this menu entry Hekte's road, judged by its parsed source. */
    fun isHekte(label: String) =
        TaiRouteLabel.parse(label)?.source == TaiRouteLabel.Source.HEKTE

    /** Both gates must hold: "let tai hire" switched on, and at least
     *  1000 msat (one sat) left in the envelope. */
    fun armed(hireArmed: Boolean, envelopeRemainingMsat: Long?) =
        hireArmed && (envelopeRemainingMsat ?: 0L) >= 1_000L

    /** Does the companion offer Hekte's road: a declared budget and a
     *  Hekte route in its order. */
    fun offered(link: TaiCompanionLink?): Boolean =
        link?.hekteBudgetSat != null &&
            link.routes.any { isHekte(it) }

    /** [raw] when it lies in 1..[MAX_BUDGET_SAT], else null. */
    fun declaredBudget(raw: Long?): Long? =
        raw?.takeIf { it in 1L..MAX_BUDGET_SAT }

    /** The companion's declared per-turn budget, if any. */
    fun budgetSat(link: TaiCompanionLink?): Long? = link?.hekteBudgetSat

    /** The menu's title: the route (and market model, if any) tai will ask
     *  first, or "your usual order" when none is preferred. */
    fun menuTitle(
        link: TaiCompanionLink?,
        preferred: String?,
        hekteArmed: Boolean,
        pin: String? = null,
    ): String {
        // No preferred route to send and an unparseable label both give the same fallback title.
        val route = TaiPickLaw.preferRouteToSend(link, preferred, hekteArmed)
            ?: return "your usual order"
        val label = TaiRouteLabel.parse(route) ?: return "your usual order"
        // Whether Hekte is armed and the pin are passed through, so the model shown matches what
        // the pick law would send.
        val model = TaiPickLaw.marketModelToSend(link, preferred, pin, hekteArmed)
        if (model != null) {
            return "asking ${label.friendlyName} · ${TaiMarketModelName.displayName(model)} first"
        }
        return "asking ${label.friendlyName} first"
    }
}
