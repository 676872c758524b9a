package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.engine.SeedDiscovery
import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import com.pelriren.wallet.engine.SeedReading
import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.ui.onboarding.normalizeSeedPaste
import com.pelriren.wallet.ui.onboarding.seedCountValid

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// A paste with a valid word count is normalised; anything else is only trimmed.
fun seedScanInput(raw: String): String =
    if (seedCountValid(raw)) normalizeSeedPaste(raw) else raw.trim()

/**
 * State behind the guest seed import: debounced reads of the pasted input, a scan that opens a seed
 * session, a rescan with the passphrase before a sweep, and closing every session it opens.
 *
 * The pasted phrase and the passphrase live only in this model; only the scan session id is exposed.
 */
class GuestImportModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    /** The network this import reads. */
    val network: String,
    private val chainHost: String? = null,
    /** Whether the sweep is available. */
    val canSweep: Boolean = true,
    prefill: String = "",
    /** Delay before the input is read after an edit. */
    private val debounceMillis: Long = 300,
) {
    /** A discovery together with its history. */
    private class Walked(val discovery: SeedDiscovery, val history: List<SeedHistoryItem>)

    private val _phase = MutableStateFlow<GuestImportPhase>(GuestImportPhase.Reading)
    val phase: StateFlow<GuestImportPhase> = _phase.asStateFlow()

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input.asStateFlow()

    private val _readings = MutableStateFlow<List<SeedReading>>(emptyList())
    val readings: StateFlow<List<SeedReading>> = _readings.asStateFlow()

    private val _chosen = MutableStateFlow<SeedReading?>(null)
    val chosen: StateFlow<SeedReading?> = _chosen.asStateFlow()

    private val _readInFlight = MutableStateFlow(false)
    val readInFlight: StateFlow<Boolean> = _readInFlight.asStateFlow()

    private val _passphrase = MutableStateFlow("")
    val passphrase: StateFlow<String> = _passphrase.asStateFlow()

    private val _hasPassphrase = MutableStateFlow(false)
    val hasPassphrase: StateFlow<Boolean> = _hasPassphrase.asStateFlow()

    private val _session = MutableStateFlow<Long?>(null)
    val session: StateFlow<Long?> = _session.asStateFlow()

    private val _paths = MutableStateFlow<List<SeedPath>>(emptyList())
    val paths: StateFlow<List<SeedPath>> = _paths.asStateFlow()

    private val _history = MutableStateFlow<List<SeedHistoryItem>>(emptyList())
    val history: StateFlow<List<SeedHistoryItem>> = _history.asStateFlow()

    /** The sweep's own quote once it has one; null until then. */
    private val _freshQuote = MutableStateFlow<SeedSweepQuote?>(null)
    val freshQuote: StateFlow<SeedSweepQuote?> = _freshQuote.asStateFlow()

    /** The pending debounced read, cancelled by each edit. */
    private var readTask: Job? = null
    private val scanning = AtomicBoolean(false)

    /** Set once the screen is left: whatever a scan is about to produce must be closed, not kept. */
    @Volatile
    private var abandoned = false

    init {
        // A prefill goes through the same debounced read as an edit.
        if (prefill.isNotEmpty()) setInput(prefill)
    }

    /** Updates the input and schedules a new read; never scans. */
    fun setInput(new: String) {
        _input.value = new
        scheduleRead()
    }

    /** Picks the reading to scan when the input has several. */
    fun choose(reading: SeedReading) {
        _chosen.value = reading
    }

    fun setPassphrase(new: String) {
        _passphrase.value = new
    }

    fun revealPassphraseField() {
        _hasPassphrase.value = true
    }

    private fun scheduleRead() {
        // Each edit cancels the pending read during its delay, so the engine reads the input only
        // once it has been left unchanged for debounceMillis.
        readTask?.cancel()
        val value = seedScanInput(_input.value)
        // An input that is empty after seedScanInput clears the readings at once, with no delay
        // and no engine call.
        if (value.isEmpty()) {
            _readInFlight.value = false
            _readings.value = emptyList()
            _chosen.value = null
            return
        }
        _readInFlight.value = true
        readTask = scope.launch(io) {
            delay(debounceMillis)
            val found = try {
                engine.seedReadInput(value)
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled read is not recorded as an empty reading list.
                throw e
            } catch (_: Exception) {
                emptyList() // unreadable input simply has no readings yet
            }
            withContext(main) {
                _readings.value = found
                // A single reading is chosen on its own; otherwise the person must still choose.
                _chosen.value = found.singleOrNull()
                _readInFlight.value = false
            }
        }
    }

    /** Guards a double-tap: a second scan must not install a second session. */
    fun startScan() {
        // Only startScan checks this flag; calling scan directly does not. It is reset in finally,
        // so a failed or cancelled scan allows the next one.
        if (!scanning.compareAndSet(false, true)) return
        scope.launch(io) {
            try {
                scan()
            } finally {
                scanning.set(false)
            }
        }
    }

    suspend fun scan() {
        // Without a chosen reading the scan returns without touching the phase.
        val reading = _chosen.value ?: return
        withContext(main) { _phase.value = GuestImportPhase.Scanning }
        // The value that scans is the input as passed through seedScanInput, never a display label.
        val value = seedScanInput(_input.value)
        // The passphrase is used only while its field is revealed and non-empty; otherwise the
        // scan passes null.
        val pass = _passphrase.value.takeIf { _hasPassphrase.value && it.isNotEmpty() }
        // This scan replaces any prior session, so close that one now.
        closeSession()
        try {
            val discovered = engine.seedDiscover(
                network = network,
                input = value,
                tag = reading.tag,
                passphrase = pass,
                chainHost = chainHost,
            )
            val history = historyOrClose(discovered.session)
            withContext(main) {
                _session.value = discovered.session
                _paths.value = discovered.paths
                _history.value = history
                // A quote from an earlier session no longer matches these paths.
                _freshQuote.value = null
                _phase.value = GuestImportPhase.Done
            }
            // The screen may have been left while the scan was running: close what it produced.
            if (abandoned) closeSession()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Includes a wrong passphrase: the failure is shown with a readable message.
            withContext(main) { _phase.value = GuestImportPhase.Failed(e.humanMessage) }
        }
    }

    /**
     * Discovers again in the background. The discovery is handed to [landed] as soon as it exists, and
     * if reading its history fails, its session is closed before the failure is returned.
     */
    private fun walk(
        input: String,
        tag: String,
        pass: String?,
        landed: AtomicReference<SeedDiscovery?>,
    ): Deferred<Result<Walked>> = scope.async(io) {
        try {
            val discovered = engine.seedDiscover(
                network = network,
                input = input,
                tag = tag,
                passphrase = pass,
                chainHost = chainHost,
            )
            // Published before the history read, so a timeout that hits while history is loading
            // can still report the discovered paths.
            landed.set(discovered)
            val history = historyOrClose(discovered.session)
            Result.success(Walked(discovered, history))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures become a Result so await never throws for them; cancellation is still
            // rethrown above.
            Result.failure(e)
        }
    }

    /**
     * Closes the held session and discovers again with the passphrase, so paths that only hold funds
     * under it show up before a sweep.
     *
     * Waits at most 90 seconds. Past that the walk keeps running in the background and its session is
     * closed once it lands; the result then reports how many used paths were found so far, if any.
     */
    suspend fun rescanForSweep(): SweepRescan {
        val reading = _chosen.value ?: return SweepRescan.Failed
        val value = seedScanInput(_input.value)
        // Same rule as scan: a passphrase typed into a hidden field, or left empty, is sent as
        // null.
        val pass = _passphrase.value.takeIf { _hasPassphrase.value && it.isNotEmpty() }
        closeSession()
        val fresh = AtomicReference<SeedDiscovery?>(null)
        val reread = walk(value, reading.tag, pass, fresh)
        // Waits 90 seconds, and returns null only on timeout. The walk was started with
        // scope.async, so the timeout cancels only this await, not the walk itself.
        val result = withTimeoutOrNull(SeedWelcomeModel.SCAN_DEADLINE_MS) { reread.await() }
            ?: run {
                scope.launch(io) {
                    // The walk may still finish: close whatever session it lands.
                    val orphan = reread.await().getOrNull()?.discovery
                    if (orphan != null) closeQuietly(orphan.session)
                }
                // Counts paths with at least one transaction from the discovery published so far.
                // It is null when discovery itself has not finished.
                return SweepRescan.TimedOut(fresh.get()?.paths?.count { it.txCount > 0 })
            }
        // On failure no session is left open: either discovery threw, or walk closed the one it
        // opened.
        val walked = result.getOrElse { return SweepRescan.Failed }
        withContext(main) {
            _session.value = walked.discovery.session
            _paths.value = walked.discovery.paths
            _history.value = walked.history
            _freshQuote.value = null
        }
        // Checked only after the session is published, so the closeSession call below finds it in
        // the session flow.
        if (abandoned) {
            // The screen was left while this was reading: nothing will ever close what it produced.
            closeSession()
            return SweepRescan.Failed
        }
        return SweepRescan.Fresh(walked.discovery.session)
    }

    /** Stores the sweep's own quote; the shown figures prefer it over the path totals. */
    fun onQuote(quote: SeedSweepQuote) {
        _freshQuote.value = quote
    }

    fun backToReading() {
        _phase.value = GuestImportPhase.Reading
    }

    /** Closes this scan's session, forgets the passphrase and goes back to reading; the input stays. */
    fun scanAnother() {
        // The close runs later on io; the passphrase and phase are reset at once on the caller's
        // thread.
        scope.launch(io) { closeSession() }
        forgetPassphrase()
        _phase.value = GuestImportPhase.Reading
    }

    /** After a sweep: closes the session and clears everything back to an empty reading step. */
    fun sweepFinished() {
        scope.launch(io) { closeSession() }
        forgetPassphrase()
        _phase.value = GuestImportPhase.Reading
        // Unlike scanAnother, this also clears the input and the readings.
        _input.value = ""
        _readings.value = emptyList()
        _chosen.value = null
        _paths.value = emptyList()
        _history.value = emptyList()
        _freshQuote.value = null
    }

    private fun forgetPassphrase() {
        _passphrase.value = ""
        _hasPassphrase.value = false
    }

    /** The screen was left: close whatever session is still held. A late result checks [abandoned] and
     *  closes itself. */
    fun leaveScreen() {
        // Set before the close is launched, so a scan finishing afterwards sees it and closes its
        // own session.
        abandoned = true
        scope.launch(io) { closeSession() }
        forgetPassphrase()
    }

    /**
     * Detaches the held session id on the main dispatcher, then closes it. Runs non-cancellable so a
     * cancelled caller still closes; close failures are ignored.
     */
    private suspend fun closeSession(): Unit = withContext(NonCancellable) {
        val id = _session.value ?: return@withContext
        // Cleared on main before the close, so observers of session stop seeing the id before it
        // is closed. Only the caller that clears it closes it.
        if (!withContext(main) { _session.compareAndSet(id, null) }) return@withContext
        closeQuietly(id)
    }

    /**
     * Reads a fresh discovery's history. The session is not held anywhere yet, so if the read
     * fails it is closed here before the failure is rethrown.
     */
    private suspend fun historyOrClose(session: Long): List<SeedHistoryItem> = try {
        engine.seedHistory(session)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        closeQuietly(session)
        throw e
    }

    /**
     * NonCancellable, so the close also runs from a coroutine that is being cancelled, such as the
     * orphan cleanup after a timeout.
     */
    private suspend fun closeQuietly(session: Long): Unit = withContext(NonCancellable) {
        try {
            engine.seedSessionClose(session)
        } catch (_: Exception) {
            // Best effort.
        }
    }

    /**
     * A one-time snapshot of the current values; the amounts are the shown figures, which prefer
     * the quote.
     */
    fun uiState() = GuestImportUiState(
        phase = _phase.value,
        input = _input.value,
        readings = _readings.value,
        chosen = _chosen.value,
        readInFlight = _readInFlight.value,
        passphrase = _passphrase.value,
        hasPassphrase = _hasPassphrase.value,
        session = _session.value,
        paths = _paths.value,
        history = _history.value,
        shownSweepableSats = shownSweepableSats,
        shownLockedSats = shownLockedSats,
        anythingFound = anythingFound,
        canSweep = canSweep,
        network = network,
    )

    /** Spendable balance of the paths that are not own-controlled. */
    val sweepableSats: Long
        get() = _paths.value
            .filter { !it.own }
            .sumOf { it.balanceSats - minOf(it.immatureSats, it.balanceSats) }

    /** Immature balance of the paths that are not own-controlled. */
    val lockedSats: Long
        get() = _paths.value
            .filter { !it.own }
            .sumOf { minOf(it.immatureSats, it.balanceSats) }

    /** The figures the screen prints. Prefers the sweep's own quote once it has one; before that it shows
     *  the amounts computed from the paths. */
    val shownSweepableSats: Long
        get() = _freshQuote.value?.totalSats ?: sweepableSats

    /**
     * Without a quote, a path with a balance of 1000 and 300 immature adds 700 to sweepableSats
     * and 300 here. Immature is capped at the balance, so immature 1500 against a balance of 1000
     * gives 0 and 1000.
     */
    val shownLockedSats: Long
        get() = _freshQuote.value?.immatureSats ?: lockedSats

    /**
     * Counts any path with transactions, including own paths and paths whose balance is now zero.
     */
    val anythingFound: Boolean
        get() = _paths.value.any { it.txCount > 0 }
}
