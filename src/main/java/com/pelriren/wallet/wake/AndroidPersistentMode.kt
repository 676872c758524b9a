package com.pelriren.wallet.wake

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Android wiring of [PersistentModeMachine]: the battery-optimisation
 * exemption, starting and stopping [PersistentListenService], and
 * observing whether that service is running.
 */
internal class AndroidPersistentMode(
    context: Context,
    initialWanted: Boolean,
    remember: (Boolean) -> Unit,
    /** The scope that watches the service's running state. */
    scope: CoroutineScope
) : PersistentSurface {
    /**
     * Only the application context is kept, so the long-lived machine and its lambdas never hold
     * an Activity.
     */
    private val app = context.applicationContext

    private val machine: PersistentModeMachine = PersistentModeMachine(
        initialWanted = initialWanted,
        exemptionHeld = { dozeExemptionHeld(app) },
        askExemption = { askDozeExemption(app) },
        startService = { PersistentListenService.requestStart(app) },
        stopService = { PersistentListenService.requestStop(app) },
        serviceRunning = { PersistentListenService.running.value },
        remember = remember
    )

    override val state: StateFlow<PersistentModeState> = machine.state

    init {
        scope.launch {
            // Each emission of the running state makes the machine re-check it through
            // serviceRunning. Collection lasts as long as the given scope.
            PersistentListenService.running.collect { machine.observe() }
        }
    }

    override fun arm(): String = machine.arm()

    override fun disarm(): String = machine.disarm()

    override fun refresh() = machine.refresh()
}
