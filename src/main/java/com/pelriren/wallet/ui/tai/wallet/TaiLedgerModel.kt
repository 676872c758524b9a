package com.pelriren.wallet.ui.tai.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The ledger screen's model.
 *
 * [load] fetches the ledger view and the seals once and holds them; each period change only re-derives
 * [TaiLedgerUiState] from the held copies. Only a fresh load reads [seals] and [ledger] again.
 */
class TaiLedgerModel(
    private val seals: () -> List<WalletLedgerSeal>,
    private val ledger: suspend () -> WalletLedgerView,
    private val scope: CoroutineScope,
    private val calendar: () -> WalletCalendar = { WalletCalendar.device() },
) {
    private val _state = MutableStateFlow(TaiLedgerUiState.initial())
    val state: StateFlow<TaiLedgerUiState> = _state.asStateFlow()

    // A load requested while another is in flight is a no-op.
    private var loading = false

    private var lastLedger: WalletLedgerView? = null
    private var lastSeals: List<WalletLedgerSeal> = emptyList()

    /** How many ledger fetches this model has run. */
    var loads: Int = 0
        private set

    /** @return true if a fetch was started, false if one was already in flight. */
    fun load(): Boolean {
        if (loading) return false
        // Set before launching, so a second call made before the coroutine starts is already
        // refused.
        loading = true
        scope.launch { finishLoad() }
        return true
    }

    /** Like [load], but runs the fetch in the caller and returns once it is done. */
    suspend fun loadAndAwait(): Boolean {
        if (loading) return false
        loading = true
        finishLoad()
        return true
    }

    private suspend fun finishLoad() {
        try {
            // Counted before the fetch, so fetches that throw are included too.
            loads++
            val view = ledger()
            lastLedger = view
            lastSeals = seals()
            // Reads the period at completion, so a select() made while the fetch ran is kept.
            _state.value = compute(_state.value.period, lastSeals, view, calendar())
        } finally {
            // Cleared even when ledger() or seals() throws, so a later load can still run.
            loading = false
        }
    }

    fun select(period: WalletLedgerPeriod) {
        val prior = _state.value
        if (prior.period == period) return
        val view = lastLedger
        // Before any load finishes, only the period changes; the figures stay empty and loaded
        // stays false.
        _state.value = if (view == null) {
            prior.copy(period = period)
        } else {
            // The calendar is read anew on each call, so period bounds follow the current device
            // calendar.
            compute(period, lastSeals, view, calendar())
        }
    }

    companion object {

        /** Pure derivation of every figure the screen shows. */
        fun compute(
            period: WalletLedgerPeriod,
            seals: List<WalletLedgerSeal>,
            ledger: WalletLedgerView,
            calendar: WalletCalendar,
        ): TaiLedgerUiState {
            val payments = ledger.payments()
            val payouts = ledger.payoutNotes()
            val tables = WalletProjections.tables(WalletSealList(seals), ledger)
            return TaiLedgerUiState(
                period = period,
                stats = WalletLedgerMath.stats(tables, period, calendar),
                entries = WalletLedgerMath.entries(seals, payments, period, calendar, payouts),
                incomeLaneFeeMsat = WalletLedgerMath.incomeLaneFeeMsat(payments, payouts, period, calendar),
                searches = WalletLedgerMath.searchCount(seals, period, calendar),
                firstRecordedSpend = WalletLedgerMath.firstRecordedSpend(seals),
                incomeEverSeen = WalletLedgerMath.incomeEverSeen(payments, payouts),
                historyIsComplete = ledger.historyIsComplete(),
                loaded = true,
            )
        }
    }
}
