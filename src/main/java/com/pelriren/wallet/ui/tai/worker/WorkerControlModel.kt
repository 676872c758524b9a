package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.platformDetailForGlass
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * WORKER CONTROL MODEL — holds what the companion's worker is doing.
 *
 * Draws nothing: panels are composed from [state] and the other flows.
 * Mutating calls ([requested], [confirmStart], [stop]) launch on [scope]
 * and report through [state] and [refusalSentence]; only one companion
 * op runs at a time.
 */
class WorkerControlModel(
    private val linkProvider: () -> TaiCompanionLink?,
    private val road: WorkerRoad,
    private val walletNetwork: String,
    private val scope: CoroutineScope,
    /** Device lock check before START. Null = no check. */
    private val deviceAuth: DeviceAuth? = null,
    /** Log for refusal detail (the glass shows a sentence; the detail
     *  is on file). */
    private val log: (String) -> Unit = {},
) {

    sealed interface State {
        data object Loading : State
        /** No link — nothing to control yet. */
        data object Unpaired : State
        /** The companion answered with a status. */
        data class Loaded(val status: WorkerControlStatus) : State
        /** Amber. The companion refused the bond. */
        data object BondRefused : State
        /** Amber. The connection died before/while answering. */
        data object Unreachable : State
        /** Amber. The companion's reply could not be read. */
        data object BadReply : State
        /** Amber. The companion refused this phone. */
        data object PhoneRefused : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _refusalSentence = MutableStateFlow<String?>(null)
    /** The one-line explanation when the last op was refused; null
     *  otherwise. */
    val refusalSentence: StateFlow<String?> = _refusalSentence.asStateFlow()

    private val _confirmingStart = MutableStateFlow(false)
    /** True while the start-confirmation page is showing. */
    val confirmingStart: StateFlow<Boolean> = _confirmingStart.asStateFlow()

    private val _busy = MutableStateFlow(false)
    /** True while a companion op is live. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    // Any state but Loaded counts as not earning, so from an amber state "on" opens the
    // confirmation page and "off" does nothing.
    val isEarning: Boolean
        get() = (_state.value as? State.Loaded)?.status?.state?.isEarning == true

    /** The worker's and the wallet's network when they differ, or null
     *  when they agree / the worker's is unknown. */
    val networkMismatch: Pair<String, String>?
        get() = (_state.value as? State.Loaded)?.let {
            // When the state is not Loaded, this is null without asking `judgeNetwork`.
            when (val v = WorkerWire.judgeNetwork(it.status.workerNetwork, walletNetwork)) {
                is WorkerWire.NetworkVerdict.Mismatch -> v.worker to v.wallet
                else -> null
            }
        }

    /** Re-reads the status. Skipped while an op is live. */
    fun refresh() {
        if (!beginOp()) return
        scope.launch { runLocked(WorkerControlWire.Op.STATUS, confirmedSpend = false) }
    }

    /** A refresh that completes before returning. */
    suspend fun refreshAndAwait() {
        // While an op is live this returns at once, without waiting for that op to finish.
        if (!beginOp()) return
        runLocked(WorkerControlWire.Op.STATUS, confirmedSpend = false)
    }

    /** The page's switch asks for a state: on → confirmation page;
     *  off → immediate STOP. Same-state requests are no-ops. */
    fun requested(wantOn: Boolean) {
        when {
            wantOn && !isEarning -> _confirmingStart.value = true
            // A STOP asked for while an op is live is dropped, because `stop()` returns when the
            // gate is shut.
            !wantOn && isEarning -> stop()
            else -> Unit
        }
    }

    /** The owner confirmed the page: START is sent after the phone's
     *  lock confirms the owner. */
    fun confirmStart() {
        if (!beginOp()) return
        // The confirmation page closes only once the gate is taken; while another op is live it
        // stays open and nothing is sent.
        _confirmingStart.value = false
        scope.launch { finishStart() }
    }

    suspend fun confirmStartAndAwait() {
        if (!beginOp()) return
        _confirmingStart.value = false
        finishStart()
    }

    // A `return` inside this `let` still runs the `finally`, so a refused lock check releases the
    // gate just as a sent START does.
    private suspend fun finishStart() {
        try {
            deviceAuth?.let { auth ->
                val verdict = auth.verify("Confirm it's you to let tai earn and spend from your spending envelope")
                // Only a Refused verdict blocks START; any other verdict goes on to send it.
                if (verdict is DeviceAuth.Verdict.Refused) {
                    _refusalSentence.value =
                        "earning stayed off — this phone's lock didn't confirm it's you. " +
                        "Nothing was started; try again." +
                        (verdict.platformDetailForGlass()?.let { "\n$it" }.orEmpty())
                    return
                }
            }
            // START is the only op sent with `confirmedSpend = true`, and only after the lock
            // check passed or when there is no `deviceAuth`.
            exchange(WorkerControlWire.Op.START, confirmedSpend = true)
        } finally {
            endOp()
        }
    }

    /** Confirmation page backed out — no byte was ever sent; nothing to
     *  undo. */
    fun cancelStart() {
        _confirmingStart.value = false
    }

    fun stop() {
        if (!beginOp()) return
        scope.launch { runLocked(WorkerControlWire.Op.STOP, confirmedSpend = false) }
    }

    /** Suspending sibling of [stop]. */
    suspend fun stopAndAwait() {
        if (!beginOp()) return
        runLocked(WorkerControlWire.Op.STOP, confirmedSpend = false)
    }

    // ---- plumbing ----

    private var opInFlight = false
    /** Number of ops sent to the companion. */
    var opsSent: Int = 0
        private set

    /** Coalescing gate: returns false (caller no-ops) while an op is
     *  live; otherwise marks busy and returns true. Does NOT launch. */
    private fun beginOp(): Boolean {
        // The gate is taken before anything launches, so a second call made before the first
        // coroutine runs is already turned away.
        if (opInFlight) return false
        opInFlight = true
        _busy.value = true
        return true
    }

    private fun endOp() {
        opInFlight = false
        _busy.value = false
    }

    private suspend fun runLocked(op: WorkerControlWire.Op, confirmedSpend: Boolean) {
        try {
            exchange(op, confirmedSpend)
        } finally {
            endOp()
        }
    }

    private suspend fun exchange(op: WorkerControlWire.Op, confirmedSpend: Boolean) {
        val link = linkProvider() ?: run {
            _state.value = State.Unpaired
            // Clears any sentence left over from an earlier op, since no op was sent.
            _refusalSentence.value = null
            return
        }
        // A Loaded status stays on show while the op runs; only the initial and amber states fall
        // back to Loading.
        if (_state.value !is State.Loaded) _state.value = State.Loading
        // This counts only ops that reach the wire: Unpaired returns first, and a refused lock
        // check never calls `exchange`.
        opsSent++
        when (val a = WorkerControlWire.ask(op, confirmedSpend, link, road)) {
            is WorkerControlWire.Answer.Answered -> {
                _state.value = State.Loaded(a.status)
                // Logged only, never shown.
                a.status.workerConfigError?.let {
                    log("worker config note from the companion: $it")
                }
                _refusalSentence.value = if (!a.status.ok)
                    (a.status.errorSentence ?: "tai's companion refused, and said nothing this app could show — its own log has the reason.")
                        .let { s ->
                            val glass = WorkerEarnCopy.refusalForGlass(s)
                            // This compares references, so the raw note is logged only when
                            // `refusalForGlass` returns a different string object than it was
                            // given.
                            if (glass !== s) log("worker control refusal (machine note, not painted): $s")
                            glass
                        }
                else null
            }
            WorkerControlWire.Answer.BondRefused -> {
                _state.value = State.BondRefused
                _refusalSentence.value = null
            }
            WorkerControlWire.Answer.Dead -> {
                _state.value = State.Unreachable
                _refusalSentence.value = null
            }
            WorkerControlWire.Answer.PhoneRefused -> {
                _state.value = State.PhoneRefused
                _refusalSentence.value = null
            }
            WorkerControlWire.Answer.BadReply -> {
                _state.value = State.BadReply
                _refusalSentence.value = null
            }
        }
    }
}
