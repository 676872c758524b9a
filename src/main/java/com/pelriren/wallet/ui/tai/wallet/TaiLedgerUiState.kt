/*
 * Holds everything the ledger screen shows as one immutable value, which the model swaps out
 * whole, either by copying it with a new period or by recomputing it after a load.
 */
package com.pelriren.wallet.ui.tai.wallet

/** The ledger screen's whole state. [EMPTY_STATS] is used while nothing is loaded. */
data class TaiLedgerUiState(
    val period: WalletLedgerPeriod,
    val stats: WalletLedgerStats,
    val entries: List<WalletLedgerEntry>,
    val incomeLaneFeeMsat: Long,
    val searches: Long,
    val firstRecordedSpend: Long?,
    val incomeEverSeen: Boolean,
    val historyIsComplete: Boolean,
    val loaded: Boolean,
) {
    companion object {
        /**
         * One shared instance, so every initial state holds the same stats object.
         */
        val EMPTY_STATS = WalletLedgerStats(0L, 0.0, 0L, 0L, 0)

        /**
         * Keeps loaded false and firstRecordedSpend null. A period chosen before any load only
         * changes period here, leaving these zero figures.
         */
        fun initial(period: WalletLedgerPeriod = WalletLedgerPeriod.THIS_MONTH) = TaiLedgerUiState(
            period = period,
            stats = EMPTY_STATS,
            entries = emptyList(),
            incomeLaneFeeMsat = 0L,
            searches = 0L,
            firstRecordedSpend = null,
            incomeEverSeen = false,
            historyIsComplete = false,
            loaded = false,
        )
    }
}
