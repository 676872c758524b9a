package com.pelriren.wallet.ui.settings

import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.ui.auth.DeviceAuth

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The erase flow as a state machine.
 *
 * Single-in-flight: [erase] runs [beforeStop] → [WalletEngine.stop] → the [teardown]
 * exactly once no matter how fast the caller taps. A failure keeps the user ON the confirm
 * step with the human-readable message.
 *
 * Cancellation-safe: [erase] runs the sequence in a `withContext(NonCancellable)` block, so
 * the erase still finishes and the screen still learns the outcome. The single-in-flight
 * flag rides above even that, so a second tap cannot start a second teardown.
 */
class EraseModel(
    private val engine: WalletEngine,
    private val teardown: (suspend () -> Unit)? = null,
    private val deviceAuth: DeviceAuth? = null,
    /** Awaited once before [engine] stops; its failures (other than cancellation) are ignored. */
    private val beforeStop: (suspend () -> Unit)? = null,
) {
    private val _state = MutableStateFlow(EraseState())
    val state: StateFlow<EraseState> = _state.asStateFlow()

    private val inFlight = AtomicBoolean(false)

    /** True only when a real teardown was joined. */
    val canFullyErase: Boolean = teardown != null

    /**
     * True only when the phone's own lock gates the final commit. A caller that cannot pass a
     * [DeviceAuth] degrades to the typed word alone — and this flag lets the screen say so.
     */
    val authJoined: Boolean = deviceAuth != null

    fun setVowChecked(value: Boolean) = _state.update { it.copy(vowChecked = value, error = null) }

    fun setTyped(value: String) = _state.update { it.copy(typed = value, error = null) }

    /**
     * Cancellation-proof: runs the whole sequence where cancelling the calling scope cannot
     * interrupt it.
     */
    suspend fun erase() = withContext(NonCancellable) { eraseNow() }

    private suspend fun eraseNow() {
        // A second call while one is running returns at once without touching state; the flag is
        // cleared in the finally below, so a failed attempt can be retried.
        if (!inFlight.compareAndSet(false, true)) return
        try {
            val now = _state.value
            // Only Armed may start an erase; once Erasing or Done, further calls do nothing.
            if (now.phase != ErasePhase.Armed) return

            // Refusing leaves the phase at Armed, so the user can fix the inputs and press again.
            if (!now.armed) {
                _state.update { it.copy(error = ERASE_REFUSAL) }
                return
            }
            // On a phone that can raise its own lock, the final commit requires it too.
            deviceAuth?.let { auth ->
                when (val verdict = auth.verify("Erasing this wallet is permanent.")) {
                    is DeviceAuth.Verdict.Refused -> {
                        // Refused by the phone's lock: nothing has been stopped yet, and the
                        // reason is shown on the confirm step.
                        _state.update { it.copy(error = verdict.why) }
                        return
                    }
                    is DeviceAuth.Verdict.Verified, is DeviceAuth.Verdict.NoLock -> Unit
                }
            }

            // The phase changes before any step runs, so later calls stop at the Armed check.
            _state.update { it.copy(phase = ErasePhase.Erasing, error = null) }
            try {
                // A failing flush does not block the erase; cancellation still propagates.
                try {
                    beforeStop?.invoke()
                } catch (e: CancellationException) {
                    // Rethrown before the catch-all, because CancellationException is an Exception
                    // and would otherwise be swallowed.
                    throw e
                } catch (e: Exception) {
                }
                // The engine stops before teardown runs; with no teardown joined, stopping is the
                // whole sequence.
                engine.stop()
                teardown?.invoke()
                _state.update { it.copy(phase = ErasePhase.Done(stoppedOnly = teardown == null)) }
            } catch (t: Throwable) {
                // A failure from stop or teardown returns to Armed with a readable message;
                // cancellation is passed on instead.
                if (t is CancellationException) throw t
                _state.update { it.copy(phase = ErasePhase.Armed, error = t.humanMessage) }
            }
        } finally {
            // Cleared on every exit, including the early returns above.
            inFlight.set(false)
        }
    }
}
