package com.pelriren.wallet.wake

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one writer of the persistent-mode state.
 *
 * The mode only runs while pelriren is excused from battery optimisation: arming
 * without the exemption asks for it first, and a lost exemption switches the
 * mode off. Every move publishes a verdict sentence in [state] and returns it.
 *
 * `wanted` comes in once at construction and is saved through [remember];
 * `exemptionHeld` and `running` are re-read from [exemptionHeld] and
 * [serviceRunning] on every move.
 */
class PersistentModeMachine(
    initialWanted: Boolean,
    private val exemptionHeld: () -> Boolean,
    private val askExemption: () -> Boolean,
    private val startService: () -> Boolean,
    private val stopService: () -> Unit,
    private val serviceRunning: () -> Boolean,
    private val remember: (Boolean) -> Unit,
) : PersistentSurface {

    /**
     * Starts from the saved choice, with the exemption and the service read live once; asking
     * always starts false.
     */
    private val _state = MutableStateFlow(
        PersistentModeState(
            wanted = initialWanted,
            exemptionHeld = exemptionHeld(),
            running = serviceRunning(),
            asking = false,
            verdict = null,
        )
    )
    override val state: StateFlow<PersistentModeState> = _state.asStateFlow()

    // Guards every read-then-write of the state, so no move is seen half-made.
    private val lock = Any()

    /**
     * Switches the mode on, or asks for the battery exemption first. The
     * returned sentence is the verdict shown to the user.
     */
    override fun arm(): String = synchronized(lock) {
        val state = read()
        when {
            state.armed -> say("pelriren stays connected — you'll see its notification while it listens")

            !state.exemptionHeld -> {
                // The grant itself is only picked up later, by refresh().
                if (state.asking) {
                    say("answer the phone's question first — pelriren can only stay connected if it's excused from battery optimisation")
                } else if (askExemption()) {
                    // asking is set only when the request was actually shown. While it stays set,
                    // a further arm repeats the prompt instead of asking again.
                    _state.value = state.copy(
                        asking = true,
                        verdict = "answer the phone's question first — pelriren can only stay connected if it's excused from battery optimisation",
                    )
                    "answer the phone's question first — pelriren can only stay connected if it's excused from battery optimisation"
                } else {
                    // The phone offers no way to grant the exemption.
                    say("this phone offers no way to excuse pelriren from battery optimisation — background listening can't be switched on here")
                }
            }

            else -> startWanted(state.copy(asking = false))
        }
    }

    /**
     * Switches the mode off in one step: forgets the choice, stops the service
     * and returns the verdict.
     */
    override fun disarm(): String = synchronized(lock) {
        // The choice is forgotten before the service stops. disarm does this even when the mode
        // was never on.
        remember(false)
        stopService()
        // Read after stopping, so running reflects the stopped service.
        _state.value = read().copy(
            wanted = false,
            asking = false,
            verdict = "background listening is off — money is claimed by the 15-minute check or when you open pelriren",
        )
        "background listening is off — money is claimed by the 15-minute check or when you open pelriren"
    }

    /**
     * Re-reads the exemption and the service after a return to the foreground:
     * finishes a pending exemption request, drops the mode if the exemption is
     * gone, and restarts the service if it is wanted but not running.
     */
    override fun refresh() {
        synchronized(lock) {
            val state = read()
            when {
                // A pending request is settled first. Either way asking is cleared, and a refusal
                // also forgets the choice.
                state.asking ->
                    if (state.exemptionHeld) startWanted(state.copy(asking = false))
                    else {
                        remember(false)
                        _state.value = state.copy(
                            wanted = false,
                            asking = false,
                            verdict = "not switched on: pelriren isn't excused from battery optimisation, and a mode the phone suspends would be a lie",
                        )
                    }
                // Checked before the restart case, so the service is never restarted without the
                // exemption.
                state.wanted && !state.exemptionHeld -> dropLie(state)
                // Wanted and exempted but not running, so the service is started again.
                state.wanted && !state.running -> startWanted(state)
                else -> _state.value = state
            }
        }
    }

    /**
     * Re-reads the live state without restarting anything; drops the mode if
     * it is wanted but the exemption is gone.
     */
    fun observe() {
        // Unlike refresh, this never starts the service and leaves a pending request unsettled.
        synchronized(lock) {
            val state = read()
            if (state.wanted && !state.exemptionHeld) dropLie(state)
            else _state.value = state
        }
    }

    private fun startWanted(s: PersistentModeState): String {
        // Saved before starting and undone below if the start fails, so a refused start never
        // stays remembered as wanted.
        remember(true)
        return if (startService()) {
            _state.value = s.copy(
                wanted = true,
                running = true,
                verdict = "pelriren stays connected — you'll see its notification while it listens",
            )
            "pelriren stays connected — you'll see its notification while it listens"
        } else {
            remember(false)
            // running is re-read here rather than assumed to be false.
            _state.value = s.copy(
                wanted = false,
                running = serviceRunning(),
                verdict = "the phone refused to start pelriren's background service — try again with pelriren open on screen",
            )
            "the phone refused to start pelriren's background service — try again with pelriren open on screen"
        }
    }

    /**
     * Forgets the choice, stops the service and clears any pending request whenever the exemption
     * is gone while the mode is wanted.
     */
    private fun dropLie(s: PersistentModeState) {
        remember(false)
        stopService()
        _state.value = s.copy(
            wanted = false,
            asking = false,
            verdict = "switched off: battery optimisation came back on for pelriren, so it could no longer stay connected",
        )
    }

    /**
     * The current state with the exemption and the service re-read; `wanted`,
     * `asking` and `verdict` are kept. Called under [lock].
     */
    private fun read(): PersistentModeState =
        _state.value.copy(
            exemptionHeld = exemptionHeld(),
            running = serviceRunning(),
        )

    /** Publishes [verdict] over a freshly read state and returns it. Called under [lock]. */
    private fun say(verdict: String): String {
        // wanted and asking are kept; only the live fields and the verdict change.
        _state.value = read().copy(verdict = verdict)
        return verdict
    }
}
