package com.pelriren.wallet.ui.tai.wallet

/** A time period: a named relative period or the last N days. */
sealed interface WalletPeriod {
    companion object {
        /** Longest last-N-days window. */
        const val MAX_LAST_DAYS = 3660

        /** Recognized relative-period names. */
        val RELATIVE_NAMES: Set<String> = setOf(
            "today", "yesterday", "this_week", "last_week", "this_month",
            "last_month", "this_year", "last_year", "all"
        )
    }

    /**
     * name is any String here; callers must check it against RELATIVE_NAMES.
     */
    data class Relative(val name: String) : WalletPeriod
    /**
     * n is not bounded here; MAX_LAST_DAYS applies only where callers check it.
     */
    data class LastDays(val n: Int) : WalletPeriod
}
