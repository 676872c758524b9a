/*
 * Quotes a sweep of a seed's funds into the engine's onchain address and then sends it once the
 * user confirms. start and confirm launch prepare and sweep on the io dispatcher, each behind an
 * atomic flag so a second call while one is running is dropped. prepare gathers the destination,
 * fee rate and quote, then publishes them together on the main dispatcher; sweep checks spend
 * authorization and submits the quoted figures. Errors from both go through recoverOrFail, which
 * may requote or rescan once before showing a failure. Once the phase reaches Swept, no later
 * phase change or quote is published.
 */
package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.ui.auth.SpendAuth
import com.pelriren.wallet.ui.auth.spendRefusalSentence
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SweepConfirmModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    initialSession: Long,
    private val rescan: (suspend () -> SweepRescan)? = null,
    private val onQuote: ((SeedSweepQuote) -> Unit)? = null,
    private val verifySend: suspend () -> SpendAuth = { SpendAuth.Allowed },
    private val engineState: () -> EngineState = { EngineState.Ready },
    private val walletLive: () -> Boolean = { true },
    private val gateTimeoutSeconds: Int = EngineGates.DEFAULT_TIMEOUT_SECONDS,
) {
    // A var because a fresh rescan replaces it, so later quotes and the sweep use the new session.
    private var session: Long = initialSession

    private val _phase = MutableStateFlow<SweepConfirmPhase>(SweepConfirmPhase.Quoting)
    val phase: StateFlow<SweepConfirmPhase> = _phase.asStateFlow()

    private val _quote = MutableStateFlow<SeedSweepQuote?>(null)
    val quote: StateFlow<SeedSweepQuote?> = _quote.asStateFlow()

    private val _destination = MutableStateFlow<String>("")
    val destination: StateFlow<String> = _destination.asStateFlow()

    private val _satPerVb = MutableStateFlow<Long>(1L)
    val satPerVb: StateFlow<Long> = _satPerVb.asStateFlow()

    private val _requotedAfterRefusal = MutableStateFlow<Boolean>(false)
    val requotedAfterRefusal: StateFlow<Boolean> = _requotedAfterRefusal.asStateFlow()
    // Private and only ever set to true, so a "chain moved" error triggers at most one automatic
    // requote for this model's lifetime.
    private var chainMovedRequoted: Boolean = false

    // Stops a nested rescan if the prepare run inside a rescan fails with the expired-session
    // message again; that second error falls through to Failed.
    private var rescanInFlight: Boolean = false
    private val sweepInFlight = AtomicBoolean(false)
    private val quoteInFlight = AtomicBoolean(false)

    // Swept is terminal: setPhase and prepare's publish block both check this before writing.
    private val settled: Boolean get() = _phase.value is SweepConfirmPhase.Swept

    fun start() {
        // Only the caller that flips false to true proceeds; the finally clears the flag even on
        // failure or cancellation.
        if (!quoteInFlight.compareAndSet(false, true)) return
        scope.launch(io) { try { prepare() } finally { quoteInFlight.set(false) } }
    }

    fun confirm() {
        if (!sweepInFlight.compareAndSet(false, true)) return
        scope.launch(io) { try { sweep() } finally { sweepInFlight.set(false) } }
    }

    suspend fun prepare() {
        if (settled) return
        setPhase(SweepConfirmPhase.Quoting)
        try {
            val dest = gated { it.onchainAddress() }
            // Fall back to 1 sat/vB when fee tiers can't be fetched.
            val rate = try { engine.feeTiers().normalSatVb } catch (ce: CancellationException) { throw ce } catch (_: Exception) { 1L }
            // Uses the current session, which a rescan may have replaced since construction.
            val fresh = engine.seedSweepQuote(session, dest, rate)
            var painted = false
            // All four values change in one main-thread step, skipped if a sweep settled
            // meanwhile; painted records whether they did.
            withContext(main) {
                if (settled) return@withContext
                _destination.value = dest
                _satPerVb.value = rate
                _quote.value = fresh
                _phase.value = SweepConfirmPhase.Reviewing
                painted = true
            }
            // Runs outside the main context, on whatever dispatcher called prepare (io when
            // launched from start).
            if (painted) onQuote?.invoke(fresh)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            recoverOrFail(e.humanMessage)
        }
    }

    suspend fun sweep() {
        if (settled) return
        // With no quote yet there is nothing to confirm, so the sweep quietly does nothing.
        val current = _quote.value ?: return
        // Authorization comes before the Sweeping phase, so a refusal shows Failed without
        // reaching the engine.
        val auth = verifySend()
        if (auth is SpendAuth.Refused) {
            setPhase(SweepConfirmPhase.Failed(spendRefusalSentence(SweepConfirmModel.VERIFY_FAILED_SENTENCE, auth.detail)))
            return
        }
        setPhase(SweepConfirmPhase.Sweeping)
        try {
            // Submits the same destination, rate and quoted totals that were shown in Reviewing.
            val result = engine.seedSweep(
                session = session,
                toAddress = _destination.value,
                satPerVb = _satPerVb.value,
                quotedTotalSats = current.totalSats,
                quotedFeeSats = current.feeSats,
            )
            setPhase(SweepConfirmPhase.Swept(result.txid))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            recoverOrFail(e.humanMessage)
        }
    }

    // Chooses the recovery path by substring matches on the human-readable error message.
    private suspend fun recoverOrFail(message: String) {
        // A moved chain gets one automatic requote; a second refusal is shown as a failure.
        if (message.contains("chain moved")) {
            if (chainMovedRequoted) {
                setPhase(SweepConfirmPhase.Failed(message))
                return
            }
            chainMovedRequoted = true
            _requotedAfterRefusal.value = true
            // Re-enters prepare; if it fails with "chain moved" again, the flag is already set and
            // the phase becomes Failed.
            prepare()
            return
        }
        // An expired discovery session is rescanned once, then quoted again on the new session.
        if (message.contains("discovery session has ended") && rescan != null && !rescanInFlight) {
            rescanInFlight = true
            try {
                setPhase(SweepConfirmPhase.Quoting)
                when (val r = rescan()) {
                    is SweepRescan.Fresh -> {
                        // The session is swapped before prepare so the new quote is made against
                        // the rescanned session.
                        session = r.session
                        prepare()
                    }
                    is SweepRescan.TimedOut -> setPhase(
                        SweepConfirmPhase.Failed(seedScanTimedOutSentence(r.foundFamilies, 90L)),
                    )
                    SweepRescan.Failed -> setPhase(
                        SweepConfirmPhase.Failed(SweepConfirmModel.RESCAN_FAILED_SENTENCE),
                    )
                }
            } finally {
                // Cleared even if rescan throws, so a later expired-session error can rescan
                // again.
                rescanInFlight = false
            }
            return
        }
        setPhase(SweepConfirmPhase.Failed(message))
    }

    // Ignores every change once Swept, so a late error or requote can't overwrite a finished
    // sweep.
    private suspend fun setPhase(p: SweepConfirmPhase) =
        withContext(main) { if (!settled) _phase.value = p }

    private suspend fun <T> gated(block: suspend (WalletEngine) -> T): T =
        EngineGates.liveWallet(engineState, gateTimeoutSeconds) {
            // The gate gets a supplier that yields the engine only while walletLive reports true;
            // the block then runs on io.
            if (walletLive()) engine else null
        }.let { alive -> withContext(io) { block(alive) } }

    // Returns a one-off snapshot of the current values, not a stream.
    fun uiState(): SweepConfirmUiState =
        SweepConfirmUiState(
            _phase.value,
            _quote.value,
            _destination.value,
            _satPerVb.value,
            _requotedAfterRefusal.value,
        )

    companion object {
        // Passed with the refusal detail to spendRefusalSentence when verifySend refuses.
        const val VERIFY_FAILED_SENTENCE = "couldn't verify it's you — nothing was swept"

        const val RESCAN_FAILED_SENTENCE =
            "that scan had expired, and the fresh look-around couldn't finish — go back and scan again"
    }
}
