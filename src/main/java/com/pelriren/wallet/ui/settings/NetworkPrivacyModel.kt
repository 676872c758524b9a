package com.pelriren.wallet.ui.settings

import com.pelriren.wallet.net.TorDoor
import com.pelriren.wallet.net.TorOutcome
import com.pelriren.wallet.persist.Prefs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Network & Privacy settings: the persisted Tor flag, seeded once from
 * [Prefs] and written back in FIFO order. There is no fatal-IO branch --
 * a seed read that fails still marks [state] as loaded.
 */
class NetworkPrivacyModel(
    private val prefs: Prefs,
    scope: CoroutineScope,
    /** Defaults to the shared [TorDoor.outcome]. */
    val outcome: StateFlow<TorOutcome> = TorDoor.outcome,
) {
    /** Set by [setTorEnabled]; the seed read must not clobber a choice the
     *  user made before the read landed. */
    @Volatile private var touched = false

    private val _state = MutableStateFlow(NetworkPrivacyState())
    val state: StateFlow<NetworkPrivacyState> = _state.asStateFlow()

    /** One long-lived coroutine runs the seed read and then every
     *  subsequent persist op in FIFO order, so a write can never interleave
     *  with the seed's read-then-overwrite. */
    private val writes = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val writer = scope.launch {
        // Never fatal: a failed seed just leaves the current value in place
        // and the screen remains fully usable.
        try {
            val enabled = prefs.torEnabled()
            _state.update {
                // A toggle made during the read wins over the stored value.
                it.copy(loaded = true, torEnabled = if (touched) it.torEnabled else enabled)
            }
        } catch (t: CancellationException) {
            // Rethrown so cancelling the scope stops the writer instead of showing as an error.
            throw t
        } catch (t: Throwable) {
            _state.update { it.copy(loaded = true) }
        }
        for (write in writes) {
            try {
                write()
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                // A failed write leaves the loop running for later writes.
                _state.update {
                    it.copy(error = "this phone couldn't save that setting — it may reset at the next launch")
                }
            }
        }
    }

    /** Records the Tor toggle at once and queues its persist. Setting the
     *  value it already has after the seed has loaded does nothing. */
    fun setTorEnabled(value: Boolean) {
        val s = _state.value
        // Before the seed lands, an equal value still goes through, so touched is set and the seed
        // cannot override it.
        if (s.loaded && s.torEnabled == value) return
        touched = true
        _state.update { it.copy(torEnabled = value) }
        // The channel is unlimited, so trySend fails only once it is closed.
        if (writes.trySend { prefs.setTorEnabled(value) }.isFailure) {
            _state.update {
                it.copy(error = "this phone couldn't save that setting — it may reset at the next launch")
            }
        }
    }

    /** Completes once every [setTorEnabled] already queued has landed.
     *  A queued sentinel can only run or be cancelled; if the writer has
     *  finished, the `invokeOnCompletion` guard cancels the wait instead of
     *  letting it hang forever on a job that already terminated. */
    suspend fun awaitWrites() {
        val landed = CompletableDeferred<Unit>()
        // The completion handler is registered before the send, so a writer that ends between the
        // check and the send still cancels the wait rather than leaving it hanging.
        val handle = writer.invokeOnCompletion { landed.cancel() }
        try {
            // The sentinel only runs after every write queued ahead of it; if it can't be queued,
            // awaitWrites throws CancellationException instead of returning.
            if (writer.isCompleted || writes.trySend { landed.complete(Unit) }.isFailure) {
                landed.cancel()
            }
            landed.await()
        } finally {
            handle.dispose()
        }
    }
}
