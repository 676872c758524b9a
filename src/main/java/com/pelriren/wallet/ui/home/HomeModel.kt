package com.pelriren.wallet.ui.home

import com.pelriren.money.BtcRates
import com.pelriren.money.satsFormatted
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.ChannelInfo
import com.pelriren.wallet.engine.EngineEvent
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.net.FakeRateService
import com.pelriren.wallet.net.RateService
import com.pelriren.wallet.ui.receive.feeSatsRoundedUp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Home logic for the wallet's main screen: polls engine events, holds balances, payment history and the
 * event copy, polls BTC fiat rates, and watches for lanes that stay un-usable past a threshold.
 *
 * The dead-lane signal is read only from this node's own per-channel `usable` flag: it tracks how long each
 * ready channel has been continuously un-usable and reports it only past [DEAD_LANE_SECONDS], so ordinary
 * reconnect flicker does not trigger it.
 */
class HomeModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val locale: Locale = Locale.getDefault(),
    private val onMoneyLanded: (paymentKey: String, receivedMsat: Long, skimmedMsat: Long?) -> Unit = { _, _, _ -> },
    setupCardAlreadyShown: Boolean = false,
    // Source of the BTC fiat rates polled while Home pumps; defaults to [FakeRateService].
    private val rates: RateService = FakeRateService(),
) {
    private val _engineState = MutableStateFlow<EngineState>(EngineState.Starting)
    val engineState: StateFlow<EngineState> = _engineState.asStateFlow()

    private val _balances = MutableStateFlow<Balances?>(null)
    val balances: StateFlow<Balances?> = _balances.asStateFlow()

    private val _history = MutableStateFlow<List<Payment>>(emptyList())
    val history: StateFlow<List<Payment>> = _history.asStateFlow()

    /** The one-line "last event" card under the balance. Null until something happens. */
    private val _lastEventText = MutableStateFlow<String?>(null)
    val lastEventText: StateFlow<String?> = _lastEventText.asStateFlow()

    /** Payments received since this wallet was loaded. */
    private val _receivedCount = MutableStateFlow(0)
    val receivedCount: StateFlow<Int> = _receivedCount.asStateFlow()

    /** Amount of the most recent received payment. 0 until one lands. */
    private val _lastReceivedMsat = MutableStateFlow(0L)
    val lastReceivedMsat: StateFlow<Long> = _lastReceivedMsat.asStateFlow()

    /**
     * Skim reported with the most recent received payment, 0 if none was reported. Stamped in the same
     * main-hop as [_lastReceivedMsat].
     */
    private val _lastReceivedSkimMsat = MutableStateFlow(0L)
    val lastReceivedSkimMsat: StateFlow<Long> = _lastReceivedSkimMsat.asStateFlow()

    /** The `paymentKey` of the most recently received payment ("" = none). Stamped in the same main-hop as
     * [_lastReceivedMsat]. */
    private val _lastReceivedKey = MutableStateFlow("")
    val lastReceivedKey: StateFlow<String> = _lastReceivedKey.asStateFlow()

    /** User-channel ids currently past the dead-lane threshold. */
    private val _deadChannelIds = MutableStateFlow<List<String>>(emptyList())
    val deadChannelIds: StateFlow<List<String>> = _deadChannelIds.asStateFlow()

    /**
     * Shown once after a wallet first has a channel, until dismissed ([dismissSetupCard]).
     */
    private val _showSetupDoneCard = MutableStateFlow(false)
    val showSetupDoneCard: StateFlow<Boolean> = _showSetupDoneCard.asStateFlow()

    private val _fiatRates = MutableStateFlow<BtcRates?>(null)
    val fiatRates: StateFlow<BtcRates?> = _fiatRates.asStateFlow()
    private var setupCardShown: Boolean = setupCardAlreadyShown

    private var pumpJob: Job? = null
    private var quoteJob: Job? = null

    /**
     * Bumped every time the wallet this model describes is replaced ([forgetWallet]); every refresh,
     * quote poll and event pump captures it and re-checks before publishing, so work still in flight for
     * the old wallet is discarded.
     */
    private var walletGeneration = 0

    // When (unix s) each channel first went continuously un-usable while ready.
    private val unusableSince = mutableMapOf<String, Long>()

    fun onEngineState(state: EngineState) {
        _engineState.value = state
    }

    fun noteChainCatchingUp() {
        _lastEventText.value = CHAIN_CATCHING_UP
    }

    fun noteBounced() {
        _lastEventText.value = "a payment couldn't wait while this phone slept — the sender was refunded."
    }

    /** Start flowing engine events and rate polls; a call while the event pump is still active is a no-op. */
    fun start() {
        if (pumpJob?.isActive == true) return
        pumpJob =
            scope.launch(io) {
                // Fills balances and history once before waiting on the first event.
                refresh()
                // Each pass waits up to PUMP_POLL_MILLIS for an event; the loop ends only through
                // cancellation.
                while (isActive) pumpOnce(PUMP_POLL_MILLIS)
            }
        // A live pump returns at the check above, so the quote poller is started here only when
        // the pump was not running; a quote poller that is still active is left alone.
        if (quoteJob?.isActive == true) return
        quoteJob =
            scope.launch(io) {
                while (isActive) {
                    quoteOnce()
                    delay(QUOTE_MILLIS)
                }
            }
    }

    /** One quote poll. */
    internal suspend fun quoteOnce() {
        val generation = walletGeneration
        // Generation-checked like [pumpOnce]: a wallet replaced mid-poll must not receive the old poll's
        // rates. Coroutine cancellation rethrows; any other failure reads as "quote unknown".
        val table =
            try {
                rates.rates()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        // A failed poll publishes null as well, so earlier rates are replaced by "unknown" rather
        // than kept.
        withContext(main) { if (generation == walletGeneration) _fiatRates.value = table }
    }

    /**
     * The currency code Home renders fiat in, resolved from the given override and this model's locale
     * ([fiatCodeFor]).
     */
    fun fiatCode(override: String): String = fiatCodeFor(override, locale)

    /** One bounded pump of the engine's event queue; a read fault backs off before returning. */
    internal suspend fun pumpOnce(timeoutMs: Long) {
        // Captured before the blocking read, so an event that arrives across a forgetWallet is
        // dropped instead of being stamped onto the new wallet's state.
        val generation = walletGeneration
        val event =
            try {
                engine.nextEvent(timeoutMs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Without this pause a read that fails at once would make the pump loop spin;
                // delay stays cancellable, so forgetWallet still stops the loop.
                delay(FAULT_BACKOFF_MILLIS)
                return
            }
        if (event != null && generation == walletGeneration) handle(event)
    }

    private suspend fun handle(event: EngineEvent) {
        when (event) {
            is EngineEvent.PaymentReceived -> {
                // The arrival is recorded before the UI hop, so display never gates it. Coroutine
                // cancellation must propagate; any other recording failure is swallowed.
                try {
                    onMoneyLanded(event.paymentKey, event.amountMsat, event.skimmedMsat)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // recording must never kill the pump — the fact is still shown live below.
                }
                withContext(main) {
                    _lastEventText.value = arrivalText(event.amountMsat, event.skimmedMsat ?: 0L)
                    _lastReceivedMsat.value = event.amountMsat
                    _lastReceivedSkimMsat.value = event.skimmedMsat ?: 0L
                    _lastReceivedKey.value = event.paymentKey
                    _receivedCount.value += 1
                }
                // Runs after the main-thread stamp, so balances and history catch up with the
                // payment just shown.
                refresh()
            }
            is EngineEvent.PaymentSuccessful -> {
                withContext(main) { _lastEventText.value = "payment sent" }
                refresh()
            }
            is EngineEvent.PaymentFailed -> {
                withContext(main) { _lastEventText.value = "payment failed" }
                refresh()
            }
            is EngineEvent.ChannelReady -> {
                withContext(main) { _lastEventText.value = "channel ready" }
                refresh()
            }
            is EngineEvent.ChannelPending, is EngineEvent.ChannelClosed -> {}
            is EngineEvent.Other -> {}
        }
    }

    /** Copy for a received payment — the skim reveal when a nonzero skim is known, else a plain line. */
    internal fun arrivalText(
        amountMsat: Long,
        skimMsat: Long,
    ): String {
        // Integer division truncates the received and gross figures on their own, and the kept fee
        // rounds up like every fee. For example, amount 1_500 and skim 1_500 msat give 1 sat
        // received, 2 sats kept and a gross of 3 sats, because the gross is summed before dividing.
        // With 99_000_000 and 1_000_000 msat the figures are 99000, 1000 and 100000.
        val received = satsFormatted(amountMsat / 1000, locale)
        if (skimMsat <= 0) return "received $received sats"
        val skim = satsFormatted(feeSatsRoundedUp(skimMsat), locale)
        val gross = satsFormatted((amountMsat + skimMsat) / 1000, locale)
        return "received $received sats\nThe provider kept $skim sats for the lane — $gross sats were sent."
    }

    /** Reload balances + history + channel usability. A read failure keeps the last-good values. */
    suspend fun refresh() {
        val generation = walletGeneration
        // All engine IO happens on the io dispatcher, never on main.
        val snapshot =
            withContext(io) {
                try {
                    Snapshot(engine.balances(), engine.paymentHistory(), engine.channels())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null // read failure: keep the last-good values, not nothing.
                }
            } ?: return
        withContext(main) {
            // A result for a wallet forgotten since is dropped.
            if (generation != walletGeneration) return@withContext
            // Null balances keep the previous value, but history below is replaced on every
            // successful read.
            snapshot.balances?.let { _balances.value = it }
            _history.value = homeRows(snapshot.history).sortedByDescending { it.unixTimestamp }
            watchDeadLanes(snapshot.channels)
            // Announce the first channel once per wallet.
            if ((snapshot.balances?.channelCount ?: 0) > 0 && !setupCardShown) {
                _showSetupDoneCard.value = true
            }
        }
    }

    /**
     * Hides the "you're set up" card; it is not shown again for this wallet.
     */
    fun dismissSetupCard() {
        setupCardShown = true
        _showSetupDoneCard.value = false
    }

    // Track how long each channel has been continuously un-usable while ready.
    private fun watchDeadLanes(channels: List<ChannelInfo>) {
        val now = nowEpochSeconds()
        val dead = mutableListOf<String>()
        for (c in channels) {
            // A lane that stops being ready keeps its entry, because it is still listed and
            // survives the retain below. Its clock continues if it comes back ready and still
            // un-usable.
            if (!c.ready) continue // pending/closing lanes aren't dead-lane candidates.
            if (c.usable) {
                unusableSince.remove(c.userChannelId)
            } else {
                // The first refresh that sees the channel un-usable stamps the start time, and
                // later refreshes keep it. Usability is only sampled on refresh, so a lane is
                // reported no earlier than the first refresh past the threshold.
                val since = unusableSince.getOrPut(c.userChannelId) { now }
                // The comparison is strictly greater. If the lane was first seen at 1_000, it is
                // not dead at 2_800 and is dead at 2_801.
                if (now - since > DEAD_LANE_SECONDS) dead += c.userChannelId
            }
        }
        // Drop bookkeeping for channels that no longer exist.
        val live = channels.mapTo(mutableSetOf()) { it.userChannelId }
        // retainAll on the keys view removes the matching map entries too.
        unusableSince.keys.retainAll(live)
        _deadChannelIds.value = dead
    }

    /**
     * Stop observing this node and drop every fact believed about it. Idempotent. Work already in
     * flight resolves against the old generation and discards.
     */
    fun forgetWallet() {
        // Both jobs are nulled, so start() must be called again to observe the next wallet.
        pumpJob?.cancel()
        pumpJob = null
        quoteJob?.cancel()
        quoteJob = null
        // Work already in flight compares against this value before publishing, so bumping it is
        // what discards results for the old wallet.
        walletGeneration += 1
        // This resets even when the model was built with setupCardAlreadyShown, so the next wallet
        // can announce its first channel.
        setupCardShown = false
        _balances.value = null
        _history.value = emptyList()
        _lastEventText.value = null
        _receivedCount.value = 0
        _lastReceivedMsat.value = 0L
        _lastReceivedSkimMsat.value = 0L
        _lastReceivedKey.value = ""
        _deadChannelIds.value = emptyList()
        _showSetupDoneCard.value = false
        _fiatRates.value = null
        // Without this clear, timers from the old wallet would make a new wallet's lanes look dead
        // early if their ids matched.
        unusableSince.clear()
    }

    // Uses the same injected clock as the dead-lane timer and uiState, so tests can drive all
    // three together.
    fun nowSeconds(): Long = nowEpochSeconds()

    /** The current home state gathered in one read. */
    fun uiState(
        btcUnit: Boolean,
        fiatCurrency: String = "",
    ): HomeUiState =
        HomeUiState(
            engineState = _engineState.value,
            balances = _balances.value,
            history = _history.value,
            lastEventText = _lastEventText.value,
            deadChannelIds = _deadChannelIds.value,
            showSetupDoneCard = _showSetupDoneCard.value,
            btcUnit = btcUnit,
            nowEpochSeconds = nowEpochSeconds(),
            rates = _fiatRates.value,
            fiatCode = fiatCode(fiatCurrency),
        )

    private data class Snapshot(
        val balances: Balances?,
        val history: List<Payment>,
        val channels: List<ChannelInfo>,
    )

    companion object {
        /** Event copy shown while the chain catches up. */
        const val CHAIN_CATCHING_UP = "network catching up…"

        const val DEAD_LANE_SECONDS = 1_800L // 30 min un-usable while ready ⇒ dead (informational nag).

        // Fixed-interval delays of the quote poller and the event pump.
        internal const val QUOTE_MILLIS = 60_000L
        internal const val PUMP_POLL_MILLIS = 1_000L
        const val FAULT_BACKOFF_MILLIS = 1_000L // backoff after a transient event-read fault.
    }
}
