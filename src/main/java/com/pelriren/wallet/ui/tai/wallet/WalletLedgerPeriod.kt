package com.pelriren.wallet.ui.tai.wallet

/** The ledger's time scopes, each with its relative interval name. */
enum class WalletLedgerPeriod(
    val title: String,
    val relativeName: String,
) {
    /**
     * relativeName is resolved by WalletCalendar. An unresolved name means all time.
     */
    THIS_MONTH("This month", "this_month"),
    LAST_MONTH("Last month", "last_month"),
    ALL("All", "all"),
}
