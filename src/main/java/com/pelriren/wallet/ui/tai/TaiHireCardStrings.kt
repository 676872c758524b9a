package com.pelriren.wallet.ui.tai

import java.util.Locale

/**
 * The words on tai's hire card, kept pure and Android-free.
 */
object TaiHireCardStrings {
    /**
     * The budget is digit-grouped with Locale.ROOT, so it reads "1,500" for 1500 on any device
     * locale. A negative budget reads "0".
     */
    fun sentence(budgetSat: Long): String =
        "tai wants to hire another agent for this. About " +
            "${groupedSats(budgetSat)} sats. " +
            "It comes out of your spending envelope — nothing else opens."

    /** The sat figure digit-grouped; a negative figure reads as 0. */
    fun groupedSats(sats: Long): String = "%,d".format(Locale.ROOT, sats.coerceAtLeast(0L))

    /** Accessibility copy for the card; shorter than the body, but names
     *  the same decision. */
    const val ACCESSIBILITY = "tai wants to hire another agent"

    /** The calm way out. */
    const val MOMENT_NOT_NOW = "Not now"
}
