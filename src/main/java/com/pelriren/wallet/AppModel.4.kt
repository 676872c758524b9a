package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.backup.BackupModel
import com.pelriren.wallet.ui.backup.InMemoryBackupVowStore
import com.pelriren.wallet.ui.home.HomeModel
import com.pelriren.wallet.ui.settings.EraseModel
import com.pelriren.wallet.wake.SweepDrive
import com.pelriren.wallet.wake.WakeLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppModel(
  private val engine: WalletEngine,
  private val scope: CoroutineScope,
  private val deviceAuth: DeviceAuth,
  val wakeLink: WakeLink?,
  val home: HomeModel,
) : SweepDrive {
    private val _engineState = MutableStateFlow<EngineState>(EngineState.Starting)
    val engineState: StateFlow<EngineState> = _engineState
    private val _root = MutableStateFlow<RootDestination>(RootDestination.Onboarding)
    private val _shellScreen = MutableStateFlow<ShellScreen>(ShellScreen.Home)

    /** Call from the activity's `onResume`. Heals a Failed engine, and
     *  refreshes Home only once the shell is actually showing. */
    fun onResumed() {
        healIfFailed()
        if (_root.value == RootDestination.Shell) {
            scope.launch { home.refresh() }
        }
    }

    /** Reopens the engine when it is in the Failed state. */
    private fun healIfFailed() {
        if (_engineState.value is EngineState.Failed) {
            // Set to Starting before the reopen is launched, so the engine does not read as Failed
            // while the reopen runs.
            publishEngineState(EngineState.Starting)
            scope.launch { openAtLaunch() }
        }
    }

    /** Starts Home once the engine has settled with a live handle.
     *  Returns false while onboarding is showing. */
    fun holdNodeOpen(): Boolean {
        if (_root.value == RootDestination.Onboarding) return false
        healIfFailed()
        scope.launch {
            // Suspends until the engine leaves Starting, so Home never starts against a half-open
            // engine; a settled state without a handle skips Home.
            val state = engineState.first { it !is EngineState.Starting }
            if (engineHandleExists(state)) {
                home.start()
            }
        }
        // True only means a start was scheduled, not that Home started.
        return true
    }

    fun openReceive() {
        // Ignored unless Home is showing, so a second tap cannot replace another screen.
        if (_shellScreen.value == ShellScreen.Home) {
            _shellScreen.value = ShellScreen.Receive
        }
    }

    fun openSend() {
        if (_shellScreen.value == ShellScreen.Home) {
            _shellScreen.value = ShellScreen.Send
        }
    }

    fun openSettingsFromChrome() {
        selectTab(ShellTab.Wallet)
        openSettings()
    }

    fun openSettings() {
        // Settings opens only from Home, and each open builds fresh erase and backup models; a
        // finished erase sends the root back to Onboarding.
        if (_shellScreen.value != ShellScreen.Home) return
        _shellScreen.value = ShellScreen.Settings(
            EraseModel(
                engine,
                { _root.value = RootDestination.Onboarding },
                deviceAuth,
                { wakeLink?.retireForErase() },
            ),
            BackupModel(engine, InMemoryBackupVowStore()),
        )
    }
}
