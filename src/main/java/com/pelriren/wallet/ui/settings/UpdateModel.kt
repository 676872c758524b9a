package com.pelriren.wallet.ui.settings

import com.pelriren.wallet.carriedCause
import com.pelriren.wallet.net.UpdateService
import com.pelriren.wallet.net.UpdateVerdict
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Turns the service's [UpdateVerdict] into screen state — and nothing more.
 *
 * This class never downloads, installs, or writes to disk: it only asks the service to
 * ask the server, and keeps the answer.
 */
class UpdateModel(
    private val service: UpdateService,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(UpdateUiState(service.cached()))
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Asks the server once, in [scope]; a check already running is not started again.
     * A check that fails becomes state rather than a dead button.
     */
    fun check() {
        // The checking flag is set before launch, so a second tap arriving before the coroutine
        // starts returns here.
        if (_state.value.checking) return
        // Clearing the error stops an earlier browser failure from lingering beside a new check.
        _state.update { it.copy(checking = true, openFailure = null) }
        scope.launch {
            val verdict =
                try {
                    service.check()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope ends the check instead
                    // of being recorded as an Unreachable verdict.
                    throw e
                } catch (t: Throwable) {
                    UpdateVerdict.Unreachable(carriedCause(t))
                }
            _state.update { it.copy(checking = false, verdict = verdict) }
        }
    }

    /** The system had no browser to open the door, and that is worth saying out loud. */
    fun openFailed() {
        _state.update { it.copy(openFailure = "No browser on this phone could open the download link.") }
    }
}
