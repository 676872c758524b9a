package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.withCarriedCause
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.parseObject
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import com.pelriren.wallet.ui.tai.worker.WorkerFate.Verdict
import com.pelriren.wallet.ui.tai.worker.WorkerWire.PushOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A finished payout. [paymentHash] is the minted handle's correlation key; [note] is the
 * customer's memo; [mintedTs] is the mint time.
 */
data class WorkerPayoutNote(val paymentHash: String, val note: String, val mintedTs: Long)

// Bounds and cadence for polling a capacity open.
private const val OPEN_OPENING_POLL_BOUND = 120
/**
 * Taken as a poll count, the 120 bound at 5 seconds each spans 600 seconds.
 */
private const val OPEN_POLL_EVERY_SECS = 5L
private const val OPEN_POLL_GRACE = 2L

// Cadence and grace for polling a rebind.
private const val REBIND_POLL_EVERY_SECS = 5L
private const val REBIND_POLL_GRACE = 2L

/**
 * Guard and link results are shown through read-only StateFlow views; only this class writes the
 * backing flows.
 */
class WorkerModel(
    /** Resolves the companion link on each call. */
    private val linkProvider: () -> TaiCompanionLink?,
    private val road: WorkerRoad,
    private val stores: WorkerStores,
    private val opSeq: OpSeqCounter,
    /** Mints an invoice for (amount, memo). */
    private val mint: suspend (Long, String) -> WorkerMint.Minted,
    /** This wallet's network, for the network-mismatch guard. */
    private val walletNetwork: String,
    /** This wallet's node id, for the node-binding guard. */
    private val walletNodeId: suspend () -> String?,
    /**
     * Judges what became of a held push, given its invoice and the stored
     * payment hash.
     */
    private val fate: suspend (invoice: String, paymentHash: String?) -> WorkerFate.Verdict,
    // The device's companion keypair.
    private val keypair: suspend () -> WorkerIdentityWire.Keypair?,
    // The wallet's receive floor, in sats; null when it can't be read.
    private val receiveFloorSat: suspend () -> Long?,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    /** Where the chain's I/O runs. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    // The *_SECS values are seconds, the same unit [now] returns.
    companion object {
        /**
         * 60 seconds, one minute.
         */
        const val FAILED_MINT_THROTTLE_SECS = 60L
        /**
         * 86400 seconds, one day.
         */
        const val HELD_PUSH_BOUND_SECS = 86400L
        const val MINT_RETRY_SENTENCE =
            "tai has sats ready to pay out, but this wallet couldn't mint the invoice right now \u2014 it will retry."
        /**
         * 600 seconds, ten minutes.
         */
        const val MINT_THROTTLE_SECS = 600L
        const val PREPARE_STUMBLED_SENTENCE =
            "this phone couldn't seal what it was about to tell your Mac \u2014 nothing was sent, and it will try again."
        const val PUSH_BAD_REPLY_SENTENCE =
            "something answered at your companion's address, but not in a shape this app could trust \u2014 the payout wasn't confirmed. It will try again."
        const val PUSH_BOND_REFUSED_SENTENCE =
            "your Mac didn't accept this phone, so the payout request wasn't sent \u2014 nothing left this wallet. Pair again from the Mac and payouts start over."
        const val PUSH_PHONE_REFUSED_SENTENCE =
            "this phone's secure store refused to send the payout request \u2014 nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again."
        const val PUSH_UNREACHABLE_SENTENCE =
            "this phone couldn't reach tai's companion, so the payout request never left \u2014 nothing was sent, and it will try again when the Mac is back."

        // Process-wide latch so only one run of money steps is in flight at a time.
        @Volatile
        private var moneyStepsInFlight = false

        /**
         * Matched by exact string, so these stay in step with the constants above.
         */
        private val QUIET_PUSH_SENTENCES: Set<String> = setOf(
            PUSH_UNREACHABLE_SENTENCE,
            PUSH_PHONE_REFUSED_SENTENCE,
            PUSH_BOND_REFUSED_SENTENCE,
            PUSH_BAD_REPLY_SENTENCE,
        )

        /**
         * Check and set happen under one lock, so two callers can't both see false and both start.
         * The latch lives in the companion, so it is shared by every WorkerModel in the process.
         */
        @Synchronized
        private fun beginMoneySteps(): Boolean {
            if (moneyStepsInFlight) {
                return false
            }
            moneyStepsInFlight = true
            return true
        }

        /**
         * Every begin that returned true needs a matching end, or each later begin returns false
         * and no money steps run again.
         */
        @Synchronized
        private fun endMoneySteps() {
            moneyStepsInFlight = false
        }

        /**
         * For tests, to clear a latch left set between cases.
         */
        fun resetMoneyLatchForTesting() {
            moneyStepsInFlight = false
        }
    }

    private var heldNoteShowing = false
    private var heldSettledThisRound = false
    private var judgedNodeId: String? = null

    // Readable outside, changed only inside this class.
    var mints: Int = 0
        private set

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _sideNote = MutableStateFlow<String?>(null)
    val sideNote: StateFlow<String?> = _sideNote.asStateFlow()

    /** Network mismatch between this wallet and the pairing, or null. */
    private val _networkMismatch = MutableStateFlow<Mismatch?>(null)
    val networkMismatch: StateFlow<Mismatch?> = _networkMismatch.asStateFlow()

    /** Node-binding mismatch, or null. */
    private val _bindingMismatch = MutableStateFlow<BindingMismatch?>(null)
    val bindingMismatch: StateFlow<BindingMismatch?> = _bindingMismatch.asStateFlow()

    private val _bindingLost = MutableStateFlow(false)
    val bindingLost: StateFlow<Boolean> = _bindingLost.asStateFlow()

    /** This wallet's node id could not be read. */
    private val _walletNodeUnknown = MutableStateFlow(false)
    val walletNodeUnknown: StateFlow<Boolean> = _walletNodeUnknown.asStateFlow()

    /** The enrollment declares no node binding. */
    private val _bindingUndeclared = MutableStateFlow(false)
    val bindingUndeclared: StateFlow<Boolean> = _bindingUndeclared.asStateFlow()

    private val _rebind = MutableStateFlow<Rebind>(Rebind.Idle)
    val rebind: StateFlow<Rebind> = _rebind.asStateFlow()
    private val _earningOpen = MutableStateFlow<EarningOpen>(EarningOpen.Idle)
    val earningOpen: StateFlow<EarningOpen> = _earningOpen.asStateFlow()

    private val _mintSkippedStale = MutableStateFlow(false)
    val mintSkippedStale: StateFlow<Boolean> = _mintSkippedStale.asStateFlow()

    // Whether the last read was answered via the relay.
    private val _viaRelay = MutableStateFlow(false)
    val viaRelay: StateFlow<Boolean> = _viaRelay.asStateFlow()

    // Returns as soon as the coroutine is launched in [scope], before the refresh has finished.
    fun refresh() {
        scope.launch { refreshAndAwait() }
    }

    /** Where the worker summary stands. */
    sealed interface State {
        data object Loading : State
        /** No link — nothing to ask yet. */
        data object Unpaired : State
        /** The companion answered with a summary. */
        data class Loaded(val summary: WorkerSummary) : State
        data object Unreachable : State
        data object BadReply : State
        data object BondRefused : State
        data object PhoneRefused : State
    }

    /** The worker's declared network and this wallet's, when they differ. */
    data class Mismatch(val workerNetwork: String, val walletNetwork: String)

    /** Where the payout rebind gesture stands. */
    sealed interface Rebind {
        data object Idle : Rebind
        data object Asking : Rebind
        /** The Mac shows the ask for [nodeId]; it waits [windowSecs] for the operator. */
        data class Waiting(val nodeId: String, val windowSecs: Long) : Rebind
        data object Done : Rebind
        data object Rejected : Rebind
        data object Expired : Rebind
        data object SaveFailed : Rebind
        data object BondGone : Rebind
        data object Forgotten : Rebind
        data object Unreachable : Rebind
        data class Refused(val code: String) : Rebind
    }

    data class BindingMismatch(val boundNodeId: String, val walletNodeId: String)

    private data class DrawnMarks(val usd: Double, val hireMsat: Long)

    /** States of opening the earning channel. */
    sealed interface EarningOpen {
        /** True while asking, waiting, or while a pending/opening state is still being polled. */
        val inFlight: Boolean
            get() = when (this) {
                // Idle, Open and every failure or refusal state count as not in flight.
                Asking, is Waiting -> true
                is Pending -> polling
                is Opening -> polling
                else -> false
            }

        data object Idle : EarningOpen
        data object Asking : EarningOpen
        data class Waiting(val windowSecs: Long, val localSat: Long, val pushSat: Long) : EarningOpen
        data class Pending(val txid: String, val polling: Boolean = true) : EarningOpen
        data class Opening(
            val txid: String,
            val confirmations: Long,
            val needed: Long,
            val polling: Boolean = true,
        ) : EarningOpen
        data class Open(val capacitySat: Long, val inboundSat: Long) : EarningOpen
        data class Refused(val code: String, val have: Long? = null, val need: Long? = null) : EarningOpen
        data object CompanionOutdated : EarningOpen
        data object UnknownAnswer : EarningOpen
        data object Expired : EarningOpen
        data object Rejected : EarningOpen
        data class Failed(val error: String?) : EarningOpen
        data object Forgotten : EarningOpen
        data object Unreachable : EarningOpen
    }

    suspend fun refreshAndAwait() {

        // Cleared before anything else, so it never outlives this refresh.
        _mintSkippedStale.value = false

        // With no link, every flag and the judged node id are reset, so nothing from an earlier
        // companion lingers.
        val link = linkProvider() ?: run {
            _state.value = State.Unpaired
            _networkMismatch.value = null
            _bindingMismatch.value = null
            _bindingLost.value = false
            _walletNodeUnknown.value = false
            _bindingUndeclared.value = false
            _rebind.value = Rebind.Idle
            _earningOpen.value = EarningOpen.Idle
            judgedNodeId = null
            _viaRelay.value = false
            return
        }
        // An already loaded summary stays on screen while it reloads; only states without a
        // summary move to Loading.
        if (_state.value !is State.Loaded) _state.value = State.Loading

        when (val fetch = WorkerWire.fetch(road, link)) {
            // Failed fetches change only the state and the relay flag; network and binding flags
            // keep the values from the last answered fetch.
            WorkerWire.Fetch.Dead -> {
                _state.value = State.Unreachable
                _viaRelay.value = false
            }
            WorkerWire.Fetch.BadReply -> {
                _state.value = State.BadReply
                _viaRelay.value = false
            }

            WorkerWire.Fetch.BondRefused -> {
                _state.value = State.BondRefused
                _viaRelay.value = false
            }

            WorkerWire.Fetch.PhoneRefused -> {
                _state.value = State.PhoneRefused
                _viaRelay.value = false
            }

            is WorkerWire.Fetch.Answered -> {
                val fetched = fetch.fetched
                // A negative clock reading is clamped, so moneySteps never sees a time below 0 (-5
                // becomes 0).
                val fetchedAt = now().coerceAtLeast(0)
                _viaRelay.value = fetched.viaRelay
                val summary = fetched.summary

                _state.value = State.Loaded(summary)

                when (val verdict = WorkerWire.judgeNetwork(summary.workerNetwork, walletNetwork)) {
                    is WorkerWire.NetworkVerdict.Mismatch -> {
                        _networkMismatch.value = Mismatch(verdict.worker, verdict.wallet)
                    }
                    else -> {
                        _networkMismatch.value = null
                    }
                }

                // Pin the worker's declared binding before judging it.
                summary.payoutBoundNodeId?.let { bound ->
                    withContext(io) { stores.bindingPin.record(link.companionId, bound) }
                }
                // Read after the record above, so a binding declared in this very reply already
                // counts as pinned.
                val pinned = withContext(io) { stores.bindingPin.isPinned(link.companionId) }

                val wallet = walletNodeId()
                val current = wallet
                // Recorded even when the wallet id is null, matching the id the verdict below was
                // judged with.
                judgedNodeId = current
                val verdict = WorkerWire.judgeBinding(
                    summary.payoutBoundNodeId,
                    current,
                    summary.payoutBindingLost,
                    pinned,
                    summary.payoutBindingRequired
                )
                // Any verdict other than Mismatch yields null here, which clears the previous
                // mismatch.
                val binding = verdict as? WorkerWire.BindingVerdict.Mismatch
                _bindingMismatch.value = binding?.let { BindingMismatch(it.bound, it.wallet) }
                _bindingLost.value = verdict == WorkerWire.BindingVerdict.Lost
                _walletNodeUnknown.value = verdict == WorkerWire.BindingVerdict.WalletUnknown
                _bindingUndeclared.value = verdict == WorkerWire.BindingVerdict.Undeclared
                // Only a Bound verdict clears rebind progress; every other verdict leaves an
                // in-flight rebind where it stands.
                if (verdict == WorkerWire.BindingVerdict.Bound) {
                    _rebind.value = Rebind.Idle
                }

                when (verdict) {
                    WorkerWire.BindingVerdict.Bound,
                    WorkerWire.BindingVerdict.Unbound,
                    WorkerWire.BindingVerdict.Undeclared,
                    WorkerWire.BindingVerdict.WalletUnknown,
                    WorkerWire.BindingVerdict.Lost,
                    is WorkerWire.BindingVerdict.Mismatch -> Unit
                }

                // Runs after all verdict flags and the judged node id are set for this reply.
                moneySteps(summary, link, current, fetchedAt)
                // Identity delivery is attempted only after an answered fetch, as the last step; that
                // fetch already shows the worker wire is there, so no second summary is asked.
                WorkerIdentityWire.deliverIfNeeded(link, road, stores.identity, keypair) { true }
            }
        }
    }

    /** Launches [rebindAndAwait] on [scope]. */
    fun rebindPayout() {
        scope.launch {
            rebindAndAwait()
        }
    }

    suspend fun rebindAndAwait() {
        // Only one rebind runs at a time; a call made during Asking or Waiting returns without
        // effect.
        if (_rebind.value is Rebind.Asking || _rebind.value is Rebind.Waiting) return
        val link = linkProvider() ?: return
        val nodeId = judgedNodeId
        // A missing or malformed node id is refused before anything is sent on the wire.
        if (nodeId == null || !WorkerWire.looksLikeNodeId(nodeId)) {
            _rebind.value = Rebind.Refused("rebind_bad_node_id")
            return
        }
        _rebind.value = Rebind.Asking
        // A reply that arrives after the linked companion has changed is dropped without settling
        // state, so one device's answer is never applied to another's flow.
        fun stillSameDevice(): Boolean = linkProvider()?.companionId == link.companionId
        var first = WorkerWire.rebind(road, link, nodeId, false)
        if (!stillSameDevice()) return
        settleRebind(first, nodeId)
        // Poll every 5 s, at most windowSecs / 5 + 2 times for the first window seen.
        var windowSecs: Long? = null
        var polls = 0
        while (true) {
            val waiting = _rebind.value as? Rebind.Waiting ?: break
            // The poll budget is fixed by the first Waiting window seen, and later replies with a
            // different windowSecs do not extend it. A 60 s window gives 60 / 5 + 2 = 14 polls,
            // about 70 s.
            val window = windowSecs ?: waiting.windowSecs.also { windowSecs = it }
            if (polls >= window / REBIND_POLL_EVERY_SECS + REBIND_POLL_GRACE) {
                _rebind.value = Rebind.Expired
                break
            }
            delay(5000L)
            polls++
            first = WorkerWire.rebind(road, link, nodeId, true)
            if (!stillSameDevice()) return
            settleRebind(first, nodeId)
        }
        // Only a Done outcome triggers a refresh; every other end state stops here.
        if (_rebind.value != Rebind.Done) return
        refreshAndAwait()
    }

    private fun settleRebind(reply: WorkerWire.RebindReply, nodeId: String) {
        _rebind.value = when (reply) {
            is WorkerWire.RebindReply.ConfirmOnCompanion ->
                Rebind.Waiting(nodeId, reply.windowSecs)
            WorkerWire.RebindReply.AlreadyBound -> Rebind.Done
            WorkerWire.RebindReply.Rejected -> Rebind.Rejected
            WorkerWire.RebindReply.Expired -> Rebind.Expired
            WorkerWire.RebindReply.SaveFailed -> Rebind.SaveFailed
            WorkerWire.RebindReply.BondGone -> Rebind.BondGone
            WorkerWire.RebindReply.Forgotten -> Rebind.Forgotten
            is WorkerWire.RebindReply.Refused -> Rebind.Refused(reply.code)
            WorkerWire.RebindReply.NoAnswer -> Rebind.Unreachable
        }
    }

    fun setUpEarning() {
        scope.launch { setUpEarningAndAwait() }
    }

    suspend fun setUpEarningAndAwait() {
        if (_earningOpen.value.inFlight) return
        val link = linkProvider() ?: return
        _earningOpen.value = EarningOpen.Asking
        fun stillSameDevice(): Boolean = linkProvider()?.companionId == link.companionId
        var reply = WorkerWire.openEarningChannel(road, link, false)
        if (!stillSameDevice()) return
        settleOpen(reply)
        // Poll every 5 s: a companion window allows windowSecs / 5 + 2 polls,
        // pending or opening states allow 120 polls in total.
        var windowSecs: Long? = null
        var statusPolls = 0
        var windowPolls = 0
        while (true) {
            val state = _earningOpen.value
            // Any state other than Waiting, Pending or Opening ends the loop.
            when (state) {
                is EarningOpen.Waiting -> {
                    val window = windowSecs ?: state.windowSecs.also { windowSecs = it }
                    if (windowPolls >= window / OPEN_POLL_EVERY_SECS + OPEN_POLL_GRACE) {
                        _earningOpen.value = EarningOpen.Expired
                        break
                    }
                    windowPolls++
                }
                is EarningOpen.Pending -> {
                    if (statusPolls >= OPEN_OPENING_POLL_BOUND) {
                        // After 120 status polls, about 10 minutes, the state is kept but polling
                        // stops, so inFlight clears and a later call can start polling again.
                        _earningOpen.value = state.copy(polling = false)
                        break
                    }
                    statusPolls++
                }
                is EarningOpen.Opening -> {
                    if (statusPolls >= OPEN_OPENING_POLL_BOUND) {
                        _earningOpen.value = state.copy(polling = false)
                        break
                    }
                    statusPolls++
                }
                else -> break
            }
            delay(5000L)
            reply = WorkerWire.openEarningChannel(road, link, true)
            if (!stillSameDevice()) return
            settleOpen(reply)
        }
        if (_earningOpen.value is EarningOpen.Open) refreshAndAwait()
    }

    /** Maps the companion's open reply onto the earning-open state. */
    private fun settleOpen(reply: WorkerWire.OpenReply) {
        _earningOpen.value = when (reply) {
            is WorkerWire.OpenReply.ConfirmOnCompanion -> EarningOpen.Waiting(reply.windowSecs, reply.localSat, reply.pushSat)
            is WorkerWire.OpenReply.Open -> EarningOpen.Open(reply.capacitySat, reply.inboundSat)
            is WorkerWire.OpenReply.AlreadyPending -> EarningOpen.Pending(reply.txid)
            is WorkerWire.OpenReply.Opening -> EarningOpen.Opening(reply.txid, reply.confirmations, reply.needed)
            WorkerWire.OpenReply.Rejected -> EarningOpen.Rejected
            WorkerWire.OpenReply.Expired -> EarningOpen.Expired
            is WorkerWire.OpenReply.Failed -> EarningOpen.Failed(reply.error)
            WorkerWire.OpenReply.Forgotten -> EarningOpen.Forgotten
            is WorkerWire.OpenReply.Refused -> EarningOpen.Refused(reply.code, reply.have, reply.need)
            WorkerWire.OpenReply.CompanionOutdated -> EarningOpen.CompanionOutdated
            WorkerWire.OpenReply.UnknownState -> EarningOpen.UnknownAnswer
            WorkerWire.OpenReply.NoAnswer -> EarningOpen.Unreachable
        }
    }

    /**
     * Single-flight money steps: skipped when another step is in flight. A stored payout or binding-pin
     * refusal is shown as a side note instead of sealing the envelope draws; the request is answered and
     * the authority pushed either way, with minting allowed only when no payout refusal exists.
     */
    private suspend fun moneySteps(summary: WorkerSummary, link: TaiCompanionLink, nodeId: String?, fetchedAt: Long) {
        // The early return sits outside the try so a skipped caller never runs endMoneySteps and
        // releases a step another caller still holds.
        if (!Companion.beginMoneySteps()) return
        try {
            // The two loads run one after another off the main thread.
            val bookRefusal = withContext(io) { stores.payout.loadRefusal() }
            val pinRefusal = withContext(io) { stores.bindingPin.loadRefusal() }
            if (bookRefusal != null || pinRefusal != null) {
                // When both refusals exist, the payout refusal wins and the binding-pin one is not
                // shown.
                _sideNote.value = bookRefusal ?: pinRefusal
            } else {
                sealEnvelopeDraws(summary)
            }
            // Minting depends only on the payout refusal, so a binding-pin refusal alone still
            // lets minting proceed; the last argument is simply its inverse.
            answerRequestAndPushAuthority(summary, link, nodeId, fetchedAt, bookRefusal == null, bookRefusal != null)
        } finally {
            // Releasing in finally means a throwing load or seal cannot leave the gate held, which
            // would skip every later money step.
            Companion.endMoneySteps()
        }
    }

    /**
     * Answers the summary's payout request with an invoice minted on this wallet, then pushes the
     * envelope authority. Nothing new goes out while an earlier push is still held. A mint needs no
     * payout refusal, matching networks, a sound binding and a request not just settled.
     */
    private suspend fun answerRequestAndPushAuthority(
        summary: WorkerSummary,
        link: TaiCompanionLink,
        nodeId: String?,
        fetchedAt: Long,
        mintAllowed: Boolean,
        bookTorn: Boolean,
    ) {
        val nowSecs = now().coerceAtLeast(0L)
        heldSettledThisRound = false
        if (!resolveHeldPush(link, nowSecs)) return
        val amount = summary.payoutRequestSat
        // A held payout that just landed may still be the request shown; the books reconcile on
        // the next refresh, so nothing is minted for it now.
        val mintable = mintAllowed && !bookTorn && amount > 0L && !heldSettledThisRound &&
            _networkMismatch.value == null && _bindingMismatch.value == null && !_bindingLost.value &&
            !_walletNodeUnknown.value && !_bindingUndeclared.value
        if (mintable) mintAndPush(amount, link, nodeId, fetchedAt, nowSecs)
        pushEnvelopeAuthority(withContext(io) { stores.envelope.remainingMsat() })
    }

    /**
     * Mints the payout invoice from a fresh summary and pushes it with this wallet's node id and
     * receive floor. The same amount is not minted again within the push and failure throttles.
     */
    private suspend fun mintAndPush(amount: Long, link: TaiCompanionLink, nodeId: String?, fetchedAt: Long, nowSecs: Long) {
        if (!WorkerWire.summaryFreshForMint(fetchedAt, nowSecs)) {
            _mintSkippedStale.value = true
            return
        }
        val throttled = withContext(io) {
            stores.payout.recentlyPushedMint(amount, nowSecs, MINT_THROTTLE_SECS) ||
                stores.payout.recentlyFailedMint(amount, nowSecs, FAILED_MINT_THROTTLE_SECS)
        }
        if (throttled) return
        val memo = WorkerWire.sweepMemo(nowSecs)
        val minted = try {
            mint(amount, memo)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            withContext(io) { stores.payout.recordFailedMint(amount, nowSecs) }
            _sideNote.value = MINT_RETRY_SENTENCE
            return
        }
        mints++
        minted.paymentHash?.let { hash -> withContext(io) { stores.payout.recordMint(hash, memo, nowSecs) } }
        val seq = try {
            opSeq.mintOpSeq()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _sideNote.value = withCarriedCause(PREPARE_STUMBLED_SENTENCE, e)
            return
        }
        if (!countersResynced()) return
        val outcome = WorkerWire.push(road, link, seq, minted.invoice, amount, null, nodeId, receiveFloorSat())
        settlePush(outcome, amount, nowSecs, minted.paymentHash)
    }

    /**
     * False while the op counter restarted from an unreadable file and has adopted no companion
     * resync since: its numbers may already be spent on the Mac, so nothing is sent on them.
     */
    private fun countersResynced(): Boolean {
        if (opSeq.lastLoadRefusal == null) return true
        _sideNote.value = PREPARE_STUMBLED_SENTENCE
        return false
    }

    private suspend fun sealEnvelopeDraws(summary: WorkerSummary) {
        // Carry the current drawn marks into the payout record before drawing.
        withContext(io) {
            // Copy the higher of the payout and sealed marks into the payout record, so it never
            // lags what the envelope has already sealed.
            val marks = drawnMarks()
            stores.payout.recordDrawnUsdTotal(marks.usd)
            stores.payout.recordDrawnHireMsatTotal(marks.hireMsat)
        }
        withContext(io) {
            stores.payout.recordSeenTotals(summary.spentUsdTotal, summary.hiredMsatTotal)
        }
        // A granted envelope needs its baseline before it can be drawn from.
        if (withContext(io) { stores.envelope.currentGrant() } != null &&
            withContext(io) { stores.envelope.fillPendingBaseline(stores.payout.seenBaseline()) } == null
        ) {
            _sideNote.value = "This envelope is set, but tai can't spend from it yet — this phone hasn't heard what tai's Mac has already spent, and starting the allowance without that would either give tai a second envelope or eat this one on old spending. It starts the moment the Mac answers."
            return
        }
        val marks = withContext(io) { drawnMarks() }
        val modelDraw = WorkerWire.drawDeltaMsat(summary.spentUsdTotal, marks.usd)
        val hireDraw = WorkerWire.hireDrawDeltaMsat(summary.hiredMsatTotal, marks.hireMsat)
        // Totals at or below the drawn marks mean nothing new to draw.
        if (modelDraw <= 0 && hireDraw <= 0) {
            return
        }
        // Without a grant nothing is drawn and the marks stay put, so these deltas remain in the
        // unsealed backlog for a later pass.
        if (withContext(io) { stores.envelope.currentGrant() } == null) {
            return
        }
        var note: String? = null
        if (modelDraw > 0) {
            when (
                val verdict = withContext(io) {
                    stores.envelope.draw(
                        modelDraw,
                        "tai's worker · model spend",
                        EnvelopeDebitKind.MODEL,
                        sealedUsdTotal = summary.spentUsdTotal,
                    )
                }
            ) {
                is EnvelopeDrawVerdict.Drawn -> {
                    withContext(io) {
                        // The mark moves only after a successful draw, so a refused amount is
                        // offered again on the next pass instead of being lost.
                        stores.payout.recordDrawnUsdTotal(summary.spentUsdTotal)
                    }
                    note = null
                }

                is EnvelopeDrawVerdict.Refused -> note = verdict.refusal.sentence
            }
        }
        // Runs even when the model draw was refused, so hire spending is not held back by a model
        // refusal.
        if (hireDraw > 0) {
            when (
                val verdict = withContext(io) {
                    stores.envelope.draw(
                        hireDraw,
                        "tai hired another agent",
                        EnvelopeDebitKind.HIRE,
                        sealedHireMsatTotal = summary.hiredMsatTotal,
                    )
                }
            ) {
                is EnvelopeDrawVerdict.Drawn -> {
                    withContext(io) {
                        stores.payout.recordDrawnHireMsatTotal(summary.hiredMsatTotal)
                    }
                }

                is EnvelopeDrawVerdict.Refused -> {
                    // A hire refusal replaces any model refusal note and skips the final
                    // assignment below.
                    _sideNote.value = verdict.refusal.sentence
                    return
                }
            }
        }
        // Clears the side note when every attempted draw went through.
        _sideNote.value = note
    }

    /** What has already been drawn for this worker: the higher of the payout
     *  record and the envelope's sealed marks. */
    private fun drawnMarks(): DrawnMarks {
        val sealed = stores.envelope.sealedMarks()
        return DrawnMarks(
            usd = maxOf(stores.payout.drawnUsdTotal(), sealed.usdTotal ?: 0.0),
            hireMsat = maxOf(stores.payout.drawnHireMsatTotal(), sealed.hireMsatTotal ?: 0L),
        )
    }

    /** Unsealed backlog of the loaded summary, or 0 when nothing is loaded. */
    fun knownBacklogMsat(): Long =
        (_state.value as? State.Loaded)?.summary?.let { unsealedBacklogMsat(it) } ?: 0L

    private fun unsealedBacklogMsat(summary: WorkerSummary): Long {
        val marks = drawnMarks()
        return WorkerWire.unsealedBacklogMsat(
            spentUsdTotal = summary.spentUsdTotal,
            alreadyDrawnUsd = marks.usd,
            hiredMsatTotal = summary.hiredMsatTotal,
            alreadyDrawnHireMsat = marks.hireMsat,
        )
    }

    /** Settle a payout push from its outcome. `Accepted` releases the held push and records the
     * pushed mint; `Refused` releases it, records the failed mint and names the Mac's refusal;
     * `MaybeLive` holds the push (only when none is held yet) and says the held note; the remaining
     * outcomes only set a side note.
     *
     * `mintedHash` is bound to the held push on `MaybeLive` (null by default).
     */
    private suspend fun settlePush(outcome: WorkerWire.PushOutcome, pushedAmount: Long?, nowSecs: Long, mintedHash: String? = null) {
        // A quiet push's note is taken down before the outcome is settled.
        if (_sideNote.value in QUIET_PUSH_SENTENCES) _sideNote.value = null
        when (outcome) {
            WorkerWire.PushOutcome.Accepted -> {
                // paid: release the held push and record the pushed mint
                withContext(io) { stores.payout.releaseHeldPushAndRecordPushedMint(pushedAmount, nowSecs) }
                // Only a note this model set is cleared, so a note written by another path stays
                // after a paid push.
                clearHeldNote()
            }
            // the Mac refused: release the held push and record the failed mint
            is WorkerWire.PushOutcome.Refused -> {
                withContext(io) { stores.payout.releaseHeldPushAndRecordFailedMint(pushedAmount, nowSecs) }
                // The flag drops even when no sentence is written below, so a held note left
                // standing is no longer taken down by clearHeldNote.
                heldNoteShowing = false
                // Mac-authored refusal code → the curated sentence, named as a side note; a null code
                // is passed on as an empty one.
                if (pushedAmount != null) {
                    _sideNote.value = WorkerWire.refusalSentence(outcome.code ?: "", WorkerRender.grouped(pushedAmount))
                }
            }
            // AMBIGUOUS — record the held push from its handle, then say the held note.
            is WorkerWire.PushOutcome.MaybeLive -> {
                // SKIP if a held record already exists, so an existing hold is never overwritten.
                withContext(io) {
                    // The check and the hold run in one io block; the first hold wins, so a later
                    // MaybeLive keeps the original send time for the day-old test.
                    if (stores.payout.heldPush() == null) {
                        stores.payout.holdPush(outcome.held, nowSecs, mintedHash)
                    }
                }
                // Said even when a hold already existed, so the note reflects the stored send
                // time.
                sayHeld(pushedAmount, nowSecs, outcome.unresolved);
            }
            // The companion couldn't be reached: nothing was sent.
            WorkerWire.PushOutcome.NoAnswer ->
                _sideNote.value = "this phone couldn't reach tai's companion, so the payout request never left — nothing was sent, and it will try again when the Mac is back."
            // The Mac turned this phone away, or this phone's secure store refused to send:
            // either way nothing left the device.
            WorkerWire.PushOutcome.BondRefused ->
                _sideNote.value = "your Mac didn't accept this phone, so the payout request wasn't sent — nothing left this wallet. Pair again from the Mac and payouts start over."
            WorkerWire.PushOutcome.PhoneRefused ->
                _sideNote.value = "this phone's secure store refused to send the payout request — nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again."
            // Something answered, but not in a trustworthy shape: the payout wasn't confirmed.
            WorkerWire.PushOutcome.BadReply ->
                _sideNote.value = "something answered at your companion's address, but not in a shape this app could trust — the payout wasn't confirmed. It will try again."
        }
    }

    /** Say the held note for [pushedAmount] (falling back to the known payout request amount);
     * nothing is said when the amount isn't positive. `fateUnknown` wins, then a held push a day
     * old or older, then a fresh `unresolved` push (the `op_unresolved` refusal sentence), else the
     * held-push sentence. */
    private suspend fun sayHeld(pushedAmount: Long?, nowSecs: Long, unresolved: Boolean = false, fateUnknown: Boolean = false) {
        val amount = pushedAmount ?: knownPayoutRequestSat()
        // No loaded summary gives 0 here, so nothing is said and the flag is left as it was.
        if (amount <= 0L) return
        // A missing send time becomes 0, making the held push look a day old or older.
        val sentAt = withContext(io) { stores.payout.heldPushTs() } ?: 0L
        val grouped = WorkerRender.grouped(amount)
        val text = when {
            fateUnknown -> WorkerWire.heldFateUnknownSentence(grouped)
            // For example, held at 1000 and settled at 87400 gives 86400, which takes the past-day
            // sentence.
            nowSecs - sentAt >= HELD_PUSH_BOUND_SECS -> WorkerWire.heldPastDaySentence(grouped)
            // A fresh unknown fate is phrased through refusalSentence("op_unresolved").
            unresolved -> WorkerWire.refusalSentence("op_unresolved", grouped)
            else -> WorkerWire.heldPushSentence(grouped)
        }
        _sideNote.value = text
        // Marks the note as ours so a later accepted push may clear it.
        heldNoteShowing = true
    }

    /** Drop the held note only if this model set it — another path's note is never stomped. */
    private fun clearHeldNote() {
        if (heldNoteShowing) {
            _sideNote.value = null
            heldNoteShowing = false
        }
    }

    /** The payout request amount of the loaded summary, else 0. */
    private fun knownPayoutRequestSat(): Long {
        return (_state.value as? State.Loaded)?.summary?.payoutRequestSat ?: 0L
    }

    /** Age after which a held push without a carried invoice is released (one day). */
    private val HELD_RESOLVED_SPAN_SECS: Long = 24 * 60 * 60

    /**
     * Returns true once the hold no longer needs attention: nothing held, released, settled, or a
     * re-push that was accepted or refused.
     */
    private suspend fun resolveHeldPush(link: TaiCompanionLink, nowSecs: Long): Boolean {
        // Nothing held means nothing to resolve, so any stale held note is cleared as well.
        val held = withContext(io) { stores.payout.heldPush() } ?: run { clearHeldNote(); return true }
        if (held.companionId != link.companionId) {
            // Sealed to a companion we no longer run — can never deliver.
            withContext(io) { stores.payout.releaseHeldPush() }
            return true
        }
        // No carried invoice: a marker that survived a whole day is released.
        // Carried invoice: always judged first, never released off age alone.
        if (!held.carriedInvoice && nowSecs - (withContext(io) { stores.payout.heldPushTs() } ?: 0L) >=
            HELD_RESOLVED_SPAN_SECS
        ) {
            // A missing timestamp counts as zero, so such a marker is always old enough. For
            // example, nowSecs 90000 minus 0 is at least 86400, so it is released.
            withContext(io) { stores.payout.releaseHeldPush() }
            clearHeldNote()
            return true
        }
        // Stays null without a carried invoice, so the unknown-fate flag passed to sayHeld is then
        // false.
        var fate: Verdict? = null
        if (held.carriedInvoice) {
            fate = judgeHeldFate(held)
            when (fate) {
                Verdict.Settled -> {
                    // The companion honoured it: release the hold and record the amount
                    // as a pushed mint.
                    withContext(io) {
                        stores.payout.releaseHeldPushAndRecordPushedMint(held.amountSat, nowSecs)
                    }
                    heldSettledThisRound = true
                    _sideNote.value = WorkerWire.heldSettledSentence(
                        WorkerRender.grouped(held.amountSat ?: 0L),
                    )
                    heldNoteShowing = true
                    return true
                }
                Verdict.ExpiredUnsettled -> {
                    withContext(io) { stores.payout.releaseHeldPush() }
                    clearHeldNote()
                    return true
                }
                // Neither verdict is final, so the push is sent again below.
                Verdict.InFlight, Verdict.Unknown -> Unit
            }
        }
        val outcome = WorkerWire.rePush(road, link, held) ?: PushOutcome.NoAnswer
        settlePush(outcome, held.amountSat, nowSecs)
        // A hold that may still be live is shown to the operator, flagging an unresolved
        // settlement and a carried invoice whose fate is unknown.
        if (outcome is PushOutcome.MaybeLive || outcome is PushOutcome.NoVerdict) {
            sayHeld(
                held.amountSat,
                nowSecs,
                (outcome as? PushOutcome.MaybeLive)?.unresolved == true,
                fate == Verdict.Unknown,
            )
        }
        // Every other outcome returns false, including MaybeLive and NoVerdict.
        return outcome is PushOutcome.Accepted || outcome is PushOutcome.Refused
    }

    private suspend fun judgeHeldFate(push: WorkerWire.HeldPush): WorkerFate.Verdict {
        // A body that does not parse, or lacks a string invoice, is treated as still in flight
        // rather than failing.
        val obj = parseObject(push.body) ?: return WorkerFate.Verdict.InFlight
        val invoice = WireNumbers.string(obj["invoice"]) ?: return WorkerFate.Verdict.InFlight
        val paymentHash = withContext(io) { stores.payout.heldPushPaymentHash() }
        return fate(invoice, paymentHash)
    }

    suspend fun pushEnvelopeAuthority(remainingMsat: Long): Boolean {
        // With no link there is nothing to push, and this counts as success.
        val link = linkProvider() ?: return true
        // No new push goes out until any held push is resolved; clock readings are clamped to zero
        // or above.
        if (!resolveHeldPush(link, now().coerceAtLeast(0L))) return false
        heldSettledThisRound = false
        val envState = withContext(io) { stores.envelope.authorityState() }
        // Without loaded state the backlog counts as 0.
        val backlog = withContext(io) { (_state.value as? State.Loaded)?.let { unsealedBacklogMsat(it.summary) } ?: 0L }
        // A stored payout refusal counts as a pending trigger for the spent high-water.
        val pending = withContext(io) { stores.payout.loadRefusal() != null }
        // The sequence is minted before the generation, so a failed op_seq mint returns without
        // spending an envelope generation.
        val seq = try {
            opSeq.mintOpSeq()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _sideNote.value = withCarriedCause(PREPARE_STUMBLED_SENTENCE, e)
            return false
        }
        val authority = try {
            if (envState != null) {
                opSeq.mintAuthority(envState.grantedMsat, WorkerWire.spentHwForWire(
                    envState.grantedMsat,
                    envState.spentHwMsat,
                    backlog,
                    pending,
                    envState.baselinePending
                ))
            } else {
                opSeq.mintAuthority(remainingMsat, 0L)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _sideNote.value = withCarriedCause(PREPARE_STUMBLED_SENTENCE, e)
            return false
        }
        if (!countersResynced()) return false
        val outcome = WorkerWire.push(
            road, link, seq, null, null, authority
        )
        settlePush(outcome, null, now().coerceAtLeast(0L))
        // settlePush sees every outcome, but only Accepted reports true.
        return outcome is WorkerWire.PushOutcome.Accepted
    }
}
