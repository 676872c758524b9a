/*
 * Keeps a live detail view of one payment. start() launches a loop on the io dispatcher that calls
 * refresh() at once and then every BREATHE_MILLIS. Each refresh gathers the engine's listed entry
 * and tip height, the sidecar's note and counterparty binding, and the fiat rates, then publishes
 * them together on the main dispatcher through read-only StateFlows. saveNote and removePayment
 * write through the sidecar or the engine on io and report failures through sidecarRefusal and
 * removeError. display() builds a PaymentDetailDisplay from the current flow values.
 */
package com.pelriren.wallet.ui.detail

import com.pelriren.money.BtcRates
import com.pelriren.wallet.engine.EngineException
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.net.FakeRateService
import com.pelriren.wallet.net.RateService
import com.pelriren.wallet.ui.contacts.SidecarRefused
import com.pelriren.wallet.ui.contacts.SidecarStore

import java.time.ZoneId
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

class PaymentDetailModel(
    private val initial: Payment,
    private val engine: WalletEngine,
    private val sidecar: SidecarStore,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    val locale: Locale = Locale.getDefault(),
    val zone: ZoneId = ZoneId.systemDefault(),
    private val onRemoved: () -> Unit = {},
    private val rates: RateService = FakeRateService(),
) {
    companion object {
        /**
         * Pause between refresh ticks in start(): 10_000 ms, so ten seconds.
         */
        const val BREATHE_MILLIS = 10_000L
    }

    // Starts as the payment passed in, and refresh replaces it only when the history yields a
    // match, so a failed or empty lookup keeps the last known value.
    private val _payment = MutableStateFlow(initial)
    val payment: StateFlow<Payment> = _payment.asStateFlow()

    // Null until a tip read succeeds; refresh writes only non-null tips, so a later failure keeps
    // the previous height.
    private val _tipHeight = MutableStateFlow<Int?>(null)
    val tipHeight: StateFlow<Int?> = _tipHeight.asStateFlow()

    private val _localNote = MutableStateFlow<String?>(null)
    val localNote: StateFlow<String?> = _localNote.asStateFlow()

    /** The counterparty bound to this payment (locally, from the sidecar). */
    private val _counterpartyId = MutableStateFlow<String?>(null)
    val counterpartyId: StateFlow<String?> = _counterpartyId.asStateFlow()

    private val _counterpartyName = MutableStateFlow<String?>(null)
    val counterpartyName: StateFlow<String?> = _counterpartyName.asStateFlow()

    private val _connectionNames = MutableStateFlow<List<String>>(emptyList())
    val connectionNames: StateFlow<List<String>> = _connectionNames.asStateFlow()

    // Holds the message from the last failed snapshot or note save; a successful snapshot in
    // refresh sets it back to null.
    private val _sidecarRefusal = MutableStateFlow<String?>(null)
    val sidecarRefusal: StateFlow<String?> = _sidecarRefusal.asStateFlow()

    private val _removeError = MutableStateFlow<String?>(null)
    val removeError: StateFlow<String?> = _removeError.asStateFlow()

    /** A removal is in flight: further removePayment() calls are ignored until it ends. */
    private val _removing = MutableStateFlow(false)
    val removing: StateFlow<Boolean> = _removing.asStateFlow()

    /** BTC fiat reference rates from the rate service. */
    private val _fiatRates = MutableStateFlow<BtcRates?>(null)
    val fiatRates: StateFlow<BtcRates?> = _fiatRates.asStateFlow()

    // Reads the same injected clock that display() uses, so callers and the display model agree on
    // the current time.
    fun nowSeconds(): Long = nowEpochSeconds()

    private var breatheJob: Job? = null

    // ---- lifecycle: refresh once now, then breathe every 10 s while the scope is active -----

    fun start() {
        // A second call while the loop runs does nothing; once the job is cancelled or finished, a
        // call starts a new loop.
        if (breatheJob?.isActive == true) return
        breatheJob =
            scope.launch(io) {
                refresh()
                // Cancelling the scope or breatheJob ends the loop, either here or by making delay
                // throw.
                while (isActive) {
                    delay(BREATHE_MILLIS)
                    refresh()
                }
            }
    }

    /** One refresh tick: poll the payment history and tip, load the sidecar binding, then the rates. */
    suspend fun refresh() {
        val listed =
            try {
                // An entry matches on key, or on txid when the initial payment has one, so an
                // entry whose key differs from the initial one is still found by txid.
                engine.paymentHistory().firstOrNull { entry ->
                    entry.key == initial.key || (initial.txid != null && entry.txid == initial.txid)
                }
            } catch (err: CancellationException) {
                // Cancellation is rethrown so that stopping the scope is not swallowed by the
                // generic catch below it.
                throw err
            } catch (_: Exception) {
                null
            }

        val tip =
            if ((listed ?: initial).confirmedHeight != null) {
                try {
                    engine.tipHeight()
                } catch (err: CancellationException) {
                    throw err
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }

        // Uses the fresh entry's key when the history matched, otherwise the initial key.
        val key = (listed ?: initial).key
        var note: String? = null
        var counterparty: String? = null
        var counterpartyName: String? = null
        var names: List<String> = emptyList()
        var refusal: String? = null
        try {
            val snapshot = sidecar.snapshot()
            // Looks up the note under the key first, then under the initial txid.
            note = snapshot.notes[key] ?: initial.txid?.let { snapshot.notes[it] }
            counterparty = snapshot.counterparties[key] ?: initial.txid?.let { snapshot.counterparties[it] }
            counterpartyName = counterparty?.let { snapshot.names[it] }
            // Collects every name in the sidecar, not only the counterparty's.
            names = snapshot.names.values.toList()
        } catch (err: SidecarRefused) {
            refusal = err.humanMessage
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            refusal = err.humanMessage
        }

        val table =
            try {
                rates.rates()
            } catch (err: CancellationException) {
                throw err
            } catch (_: Exception) {
                null
            }

        // All values are written in one main-dispatcher block. Note, counterparty, names, refusal
        // and rates are overwritten even when null, unlike payment and tip.
        withContext(main) {
            if (listed != null) _payment.value = listed
            if (tip != null) _tipHeight.value = tip
            _localNote.value = note
            _counterpartyId.value = counterparty
            _counterpartyName.value = counterpartyName
            _connectionNames.value = names
            _sidecarRefusal.value = refusal
            // A failed rates fetch leaves table null, so earlier rates are dropped.
            _fiatRates.value = table
        }
    }

    /** The effective fiat code for an override. */
    fun fiatCode(override: String): String =
        com.pelriren.wallet.ui.home
            .fiatCodeFor(override, locale)

    // ---- local note (sidecar) ------------------

    /** Save an edited note in the sidecar, then refresh. */
    fun saveNote(text: String) {
        scope.launch(io) {
            try {
                // Writes under the current payment's key, which after a refresh may differ from
                // the initial key.
                sidecar.rememberLocalNote(_payment.value.key, text)
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                // Refresh runs before the message is set, because a successful snapshot in refresh
                // would otherwise reset sidecarRefusal to null over it.
                refresh()
                withContext(main) { _sidecarRefusal.value = err.humanMessage }
                return@launch
            }
            refresh()
        }
    }

    /** Remove the local note by saving an empty one. */
    fun removeNote() = saveNote("")

    // ---- remove this payment ----------------------------------------------------

    /** Remove this payment from the device's history. */
    fun removePayment() {
        // The flag is set before the launch, so a repeat call on the same thread returns at once;
        // it is cleared only on main once the engine answers.
        if (_removing.value) return
        _removing.value = true
        scope.launch(io) {
            val error =
                try {
                    engine.removePayment(_payment.value.key)
                    null
                } catch (err: CancellationException) {
                    throw err
                } catch (err: EngineException) {
                    err.humanMessage
                } catch (err: Exception) {
                    err.humanMessage
                }
            withContext(main) {
                _removing.value = false
                // onRemoved runs only after a successful removal, on the main dispatcher, and a
                // success also clears any earlier error.
                if (error == null) {
                    _removeError.value = null
                    onRemoved()
                } else {
                    _removeError.value = error
                }
            }
        }
    }

    // ---- display model ---------------------------

    fun display(
        btcUnit: Boolean,
        fiatCurrency: String = "",
    ): PaymentDetailDisplay =
        paymentDetailDisplay(
            p = _payment.value,
            localNote = _localNote.value,
            counterpartyId = _counterpartyId.value,
            counterpartyName = _counterpartyName.value,
            btcUnit = btcUnit,
            tipHeight = _tipHeight.value,
            nowEpochSeconds = nowEpochSeconds(),
            locale = locale,
            zone = zone,
            rates = _fiatRates.value,
            fiatCode = fiatCode(fiatCurrency),
        )
}
