package com.pelriren.wallet.ui.contacts

import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View-model for the contacts surface; it owns the engine and sidecar calls so the screen stays
 * pure UI:
 * - [refresh] reads the payment history and the current [SidecarSnapshot];
 * - [rename] remembers a display name through the sidecar, then refreshes.
 *
 * Failures are shown as a plain sentence ([humanMessage]).
 */
class ContactsModel(
    private val engine: WalletEngine,
    private val sidecar: SidecarStore,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    /** The default reads the system clock. */
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    /** The default is the device language. */
    val locale: Locale = Locale.getDefault(),
    /** The default is the device timezone. */
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    private val _history = MutableStateFlow<List<Payment>>(emptyList())
    val history: StateFlow<List<Payment>> = _history.asStateFlow()

    private val _snapshot = MutableStateFlow(SidecarSnapshot.EMPTY)
    val snapshot: StateFlow<SidecarSnapshot> = _snapshot.asStateFlow()

    private val _refusalSentence = MutableStateFlow<String?>(null)
    val refusalSentence: StateFlow<String?> = _refusalSentence.asStateFlow()

    private val _renameError = MutableStateFlow<String?>(null)
    val renameError: StateFlow<String?> = _renameError.asStateFlow()

    /** Current time in epoch seconds. */
    fun nowSeconds(): Long = nowEpochSeconds()

    /** Loads rows + snapshot on the io dispatcher. */
    fun load() {
        scope.launch(io) { refresh() }
    }

    /**
     * Re-lists payments + re-reads snapshot. A failed read keeps the previous value; a snapshot
     * failure surfaces as a sentence rather than a throw.
     */
    suspend fun refresh() {
        // A history failure is silent: no sentence is set, and the previous list stays.
        val fetchedHistory =
            try {
                engine.paymentHistory()
            } catch (ce: CancellationException) {
                // Rethrown before the generic catch so cancelling the scope stops the refresh
                // instead of being turned into a kept old value.
                throw ce
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                null
            }
        val fetchedSnapshot =
            try {
                val snap = sidecar.snapshot()
                // The refusal sentence is cleared only when a snapshot read succeeds.
                withContext(main) { _refusalSentence.value = null }
                snap
            } catch (refused: SidecarRefused) {
                withContext(main) { _refusalSentence.value = refused.humanMessage }
                null
            } catch (ce: CancellationException) {
                throw ce
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                withContext(main) { _refusalSentence.value = e.humanMessage }
                null
            }
        // Both results are published in one hop to main, so observers never see new history paired
        // with an old snapshot from this pass. A null result leaves the previous value in place.
        withContext(main) {
            fetchedHistory?.let { _history.value = it }
            fetchedSnapshot?.let { _snapshot.value = it }
        }
    }

    /**
     * Remembers a display name for a counterparty, then re-lists the rows. A failure surfaces
     * its sentence in [renameError].
     */
    fun rename(
        counterpartyId: String,
        name: String,
    ) {
        scope.launch(io) {
            try {
                sidecar.rememberDisplayName(counterpartyId, name)
                withContext(main) { _renameError.value = null }
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled rename skips both the error sentence and the refresh.
                throw ce
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                withContext(main) { _renameError.value = e.humanMessage }
            }
            // Runs whether or not the rename succeeded, so the rows always reflect what the
            // sidecar now holds.
            refresh()
        }
    }

    /** Assembles the screen's immutable projection from the current flows. */
    fun uiState(btcUnit: Boolean): ContactsUiState {
        // Reads the flows' current values once, so callers rebuild this state whenever a flow
        // emits.
        val rows = contactRows(_history.value, _snapshot.value, locale, zone)
        return ContactsUiState(
            rows = rows,
            refusalSentence = _refusalSentence.value,
            btcUnit = btcUnit,
            nowEpochSeconds = nowSeconds(),
        )
    }
}
