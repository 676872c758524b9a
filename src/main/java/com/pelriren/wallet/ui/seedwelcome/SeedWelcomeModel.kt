package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.engine.SeedDiscovery
import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State for the recovery-words welcome flow: walks the app's recovery words
 * for funds, holds the resulting discovery session and publishes what it
 * found.
 */
class SeedWelcomeModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val network: String,
    /** Forwarded to `seedDiscover`. */
    private val chainHost: String? = null,
    private val passphrase: () -> String? = { null },
) {
    private val _phase = MutableStateFlow<SeedWelcomePhase>(SeedWelcomePhase.Scanning)
    val phase: StateFlow<SeedWelcomePhase> = _phase.asStateFlow()

    private val _session = MutableStateFlow<Long?>(null)
    val session: StateFlow<Long?> = _session.asStateFlow()
    // Each path's balance splits into sweepable and locked parts, with the locked part capped at
    // the balance: balance 10_000 and immature 3_000 give 7_000 and 3_000; immature 12_000 gives 0
    // and 10_000.
    private val _paths = MutableStateFlow<List<SeedPath>>(emptyList())
    val paths: StateFlow<List<SeedPath>> = _paths.asStateFlow()
    private val _history = MutableStateFlow<List<SeedHistoryItem>>(emptyList())
    val history: StateFlow<List<SeedHistoryItem>> = _history.asStateFlow()
    private val _freshQuote = MutableStateFlow<SeedSweepQuote?>(null)
    val freshQuote: StateFlow<SeedSweepQuote?> = _freshQuote.asStateFlow()
    private val _finished = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = _finished.asStateFlow()

    private val scanning = AtomicBoolean(false)

    /** Every path that isn't the app's own wallet — what the sweep drains. */
    val sweepablePaths: List<SeedPath>
        get() = _paths.value.filter { !it.own }

    /** Balance minus its still-immature part, summed over [sweepablePaths]. */
    val sweepableSats: Long
        get() = sweepablePaths.sumOf { it.balanceSats - minOf(it.immatureSats, it.balanceSats) }

    /** Immature satoshis on [sweepablePaths], capped at each path's balance. */
    val lockedSats: Long
        get() = sweepablePaths.sumOf { minOf(it.immatureSats, it.balanceSats) }

    /** The fresh quote's total when one exists, discovery totals otherwise. */
    val shownSweepableSats: Long
        get() = _freshQuote.value?.totalSats ?: sweepableSats

    /** The locked tally the card shows — the fresh quote's when it exists. */
    val shownLockedSats: Long
        get() = _freshQuote.value?.immatureSats ?: lockedSats

    /** Whether any discovered path has transactions. */
    val anythingFound: Boolean
        get() = _paths.value.any { it.txCount > 0 }

    /** Starts the scan on the first call only. */
    fun startScanOnEntry() {
        if (entryScanned) return
        entryScanned = true
        startScan()
    }

    private var entryScanned = false

    /** Explicit retry/start — the ONLY retry path once an attempt has ended. */
    fun startScan() {
        // Only one walk runs at a time; the flag is cleared in the finally below, so a walk that
        // fails or times out still allows a later retry.
        if (!scanning.compareAndSet(false, true)) return // a walk is in flight
        // Marks the entry scan as used, so a later startScanOnEntry() won't start a second walk.
        entryScanned = true
        _phase.value = SeedWelcomePhase.Scanning
        scope.launch(io) { try { scan() } finally { scanning.set(false) } }
    }

    suspend fun scan() {
        val words = try {
            engine.seedPhrase()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            null
        }
        if (words == null) {
            withContext(main) {
                _phase.value =
                    SeedWelcomePhase.Failed("the recovery words weren't readable from the vault")
            }
            return
        }
        // Releases the previously published session before the walk opens a new one.
        closeSession()
        val landed = AtomicReference<SeedDiscovery?>(null)
        val deferred = walk(words, landed)
        // The timeout cancels only this await; the walk runs in `scope` and keeps going.
        val walked = withTimeoutOrNull(SCAN_DEADLINE_MS) { deferred.await() }
        if (walked == null) {
            // Walk still running — detach it and close its session when it
            // lands.
            scope.launch(io) { deferred.await().getOrNull()?.discovery?.session?.let { closeQuietly(it) } }
            // Null when seedDiscover hadn't returned by the deadline, as opposed to zero paths
            // with transactions.
            val found = landed.get()?.paths?.count { it.txCount > 0 }
            withContext(main) { _phase.value = SeedWelcomePhase.TimedOut(found) }
            return
        }
        val result = walked.exceptionOrNull()
        if (result != null) {
            withContext(main) {
                _phase.value = SeedWelcomePhase.Failed(result.humanMessage)
            }
            return
        }
        val scan = walked.getOrThrow()
        // Published on `main`.
        withContext(main) {
            _session.value = scan.discovery.session
            _paths.value = scan.discovery.paths
            _history.value = scan.history
            // Drops any quote from the old session, so the shown totals fall back to the new
            // discovery's.
            _freshQuote.value = null
            _phase.value = SeedWelcomePhase.Done
        }
        // A finish() that raced the walk found no session to close — close
        // the one just published.
        if (abandoned) closeSession()
    }

    /**
     * The shared discovery walk on `io`. The discovery is handed to `landed`
     * as soon as it exists, so a timed-out caller can still count what was
     * found.
     */
    private fun walk(words: String, landed: AtomicReference<SeedDiscovery?>): Deferred<Result<Walked>> =
        scope.async(io) {
            var discovery: SeedDiscovery? = null
            try {
                val found =
                    engine.seedDiscover(network, words, "words", passphrase(), chainHost)
                // Set before seedHistory runs, so a seedHistory failure can still close this
                // session in the catch below.
                discovery = found
                landed.set(found)
                val hist = engine.seedHistory(found.session)
                Result.success(Walked(found, hist))
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Null when seedDiscover itself threw, because then no session was opened.
                discovery?.let { closeQuietly(it.session) }
                Result.failure(e)
            }
        }

    /**
     * Re-walks the recovery words for a fresh session before sweeping; the
     * previous session closes first. Returns Failed when finish() was called
     * while the walk ran.
     */
    suspend fun rescanForSweep(): SweepRescan {
        val words = try {
            engine.seedPhrase()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            null
        } ?: return SweepRescan.Failed
        closeSession()
        val landed = AtomicReference<SeedDiscovery?>(null)
        val deferred = walk(words, landed)
        val walked = withTimeoutOrNull(SCAN_DEADLINE_MS) { deferred.await() }
        when {
            // The deadline passed before the walk produced a result.
            walked == null -> {
                // A walk that finishes after the deadline still closes its
                // session when it lands.
                scope.launch(io) {
                    deferred.await().getOrNull()?.discovery?.session?.let { closeQuietly(it) }
                }
                return SweepRescan.TimedOut(landed.get()?.paths?.count { it.txCount > 0 })
            }
            walked.isSuccess -> {
                val scan = walked.getOrThrow()
                // Published on `main`, clearing the stale quote.
                withContext(main) {
                    _session.value = scan.discovery.session
                    _paths.value = scan.discovery.paths
                    _history.value = scan.history
                    _freshQuote.value = null
                }
                // Checked after publishing, because a finish() that ran during the walk found no
                // session to close.
                if (abandoned) {
                    closeSession() // finish() raced the walk
                    return SweepRescan.Failed
                }
                return SweepRescan.Fresh(scan.discovery.session)
            }
            else -> return SweepRescan.Failed
        }
    }

    /** Stores a fresh sweep quote; its totals take over the shown ones. */
    fun onQuote(quote: SeedSweepQuote) {
        _freshQuote.value = quote
    }

    fun finish() {
        // Set before the close is launched, so a walk that lands afterwards sees it and closes its
        // own session.
        abandoned = true
        scope.launch(io) {
            closeSession()
            // Set only after the close returns, so observers see finished once the session is
            // released.
            _finished.value = true
        }
    }

    // Volatile because finish() writes it and the io walk reads it.
    @Volatile private var abandoned = false

    private suspend fun closeSession() =
        withContext(NonCancellable) {
            // With no published session there is nothing to close.
            val handle = _session.value ?: return@withContext
            // Claim-then-close: whoever clears `_session` first owns the
            // engine close.
            if (!_session.compareAndSet(handle, null)) return@withContext
            try {
                engine.seedSessionClose(handle)
            } catch (e: Exception) {
            }
        }

    // NonCancellable, like closeSession(), so the close still runs from a
    // cancelled scope.
    private suspend fun closeQuietly(session: Long) =
        withContext(NonCancellable) {
            try {
                engine.seedSessionClose(session)
            } catch (e: Exception) {
            }
        }

    /** The single state snapshot the screen renders from. */
    fun uiState() = SeedWelcomeUiState(
        phase = _phase.value,
        session = _session.value,
        paths = _paths.value,
        history = _history.value,
        shownSweepableSats = shownSweepableSats,
        shownLockedSats = shownLockedSats,
        anythingFound = anythingFound,
        freshQuote = _freshQuote.value,
    )

    // Carries the discovery and its history in a single Result, so a failure in either step is
    // reported the same way.
    private class Walked(val discovery: SeedDiscovery, val history: List<SeedHistoryItem>)

    companion object {
        /** Deadline for one discovery walk, shared by scan() and rescanForSweep(). */
        const val SCAN_DEADLINE_MS = 90_000L
    }
}
