/*
 * Recognises answers paid by the welcome allowance from their closing foot line, and tags their
 * turn cost with welcome funding.
 */
package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRoute
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost

object TaiWelcomeFoot {
    const val FOOT_PREFIX: String = "— answered from the Hekte market · "

    const val HOUSE_TAIL: String = "on the house (tai's welcome allowance)."

    fun isWelcomeFunded(text: String): Boolean {
        // Takes the last line after trailing whitespace is removed, so a foot followed by blank
        // lines still matches both prefix and tail.
        val foot = text.trimEnd().substringAfterLast('\n').trim()
        return foot.startsWith(FOOT_PREFIX) && foot.endsWith(HOUSE_TAIL)
    }

    fun stamped(cost: WalletTurnCost?, route: String, text: String): WalletTurnCost? {
        // Matching text alone is not enough: the route must be market-derived, otherwise the cost
        // comes back unchanged, even if null.
        if (!TaiRoute.isMarketDerived(route) || !isWelcomeFunded(text)) return cost
        return (cost ?: WalletTurnCost()).copy(funding = "welcome")
    }
}
