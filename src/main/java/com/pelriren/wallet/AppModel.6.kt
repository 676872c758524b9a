package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.net.TorDoor
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.ui.home.HomeModel
import com.pelriren.wallet.ui.send.SendModel
import com.pelriren.wallet.ui.send.SendPlan
import com.pelriren.wallet.wake.SweepArm
import com.pelriren.wallet.wake.SweepDrive
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppModel(
    internal val scope: CoroutineScope,
    internal val engine: WalletEngine,
    private val dataDir: String,
    private val network: String,
    private val prefs: Prefs,
    clock: () -> Long,
    onVersionPin: (String) -> Unit = {},
    private val seedVault: SeedVault,
    private val vssUrl: String,
    private val vssAuthUrl: String,
    private val lspPeer: String = "",
    private val sweep: SweepArm? = null,
    private val postWakeClaimStalled: (() -> Unit)? = null
) : SweepDrive {
    internal val _root: MutableStateFlow<RootDestination>
    private val home = HomeModel(
        scope = scope,
        engine = engine,
        prefs = prefs,
        clock = clock,
        onVersionPin = onVersionPin,
    )
    private val send = SendModel(
        scope = scope,
        engine = engine,
        clock = clock,
        isAnyMoneyInFlight = { home.isAnyMoneyInFlight() },
        canSchedule = { status -> home.canScheduleSend(status) },
        onSent = {
            leavingSendFlow()
            leavingGuest()
            _shellScreen.value = ShellScreen.Home
            home.requestRefresh()
            it
        },
        onSwapSent = {
            leavingSendFlow()
            leavingGuest()
            _shellScreen.value = ShellScreen.Home
            home.requestRefresh()
            it
        }
    )
    private val _shellScreen = MutableStateFlow<ShellScreen>(ShellScreen.Home)
    private val _foreground = MutableStateFlow(true)
    private val claimWindowOpen = AtomicBoolean(false)
    private val claimExtensions = MutableStateFlow(0)
    private val claimOnOutcome =
        CopyOnWriteArrayList<(ClaimOutcome) -> Unit>()
    // True by default; only sweep windows clear it.
    private var claimTraces = true
    private val claimLock = Any()

    fun openConfirm(plan: SendPlan) {
        // Only the send screen can move on to confirmation.
        if (_shellScreen.value != ShellScreen.Send) return
        _shellScreen.value = ShellScreen.Confirm(plan, newConfirmModel(plan))
    }

    fun backToHome() {
        // Each of these steps reads the current screen, so they run before it becomes Home. The
        // plan is consumed before the send state is cleared.
        leavingConfirm()
        leavingSendFlow()
        leavingGuest()
        _shellScreen.value = ShellScreen.Home
    }

    private fun leavingSendFlow() {
        val screen = _shellScreen.value
        // Send state is cleared only when leaving Send or Confirm, not from other screens.
        if (screen != ShellScreen.Send && screen !is ShellScreen.Confirm) return
        send.clear()
    }

    fun goHome() {
        selectTab(ShellTab.Wallet)
        backToHome()
    }

    fun backToSend() {
        if (_shellScreen.value !is ShellScreen.Confirm) return
        leavingConfirm()
        _shellScreen.value = ShellScreen.Send
    }

    private fun leavingConfirm() {
        if (_shellScreen.value is ShellScreen.Confirm) {
            send.consumePlan()
        }
    }

    private fun leavingGuest() {
        when (val screen = _shellScreen.value) {
            is ShellScreen.SweepIn -> screen.guest.leaveScreen()
            is ShellScreen.SweepInConfirm -> screen.guest.leaveScreen()
            else -> {}
        }
    }

    private fun enterShell() {
        _root.value = RootDestination.Shell
        home.start()
        sweep?.arm()
    }

    internal suspend fun openTorDoor() {
        TorDoor.startIfEnabled(
            stored = prefs.torEnabled(),
            // Tor keeps its state beside the wallet data dir.
            stateDir = TorDoor.stateDirBeside(dataDir),
        )
    }

    private suspend fun openAtLaunch() {
        try {
            // Tor is started before the seed is loaded and the engine opened.
            openTorDoor()
            val opened = try {
                seedVault.load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The keystore refused the seed: report a recovery state.
                publishEngineState(vaultRefusedState(e))
                return
            }
            // A missing seed is distinct from a refused one: this asks for a restore instead of a
            // recovery state.
            if (opened == null) {
                // No seed in the keystore: never open, the user has to restore.
                publishEngineState(
                    EngineState.Failed(
                        "this wallet's recovery words aren't in the phone's keystore — " +
                            "restore from your written words"
                    )
                )
                return
            }
            engine.open(dataDir, network, opened.words, opened.passphrase, vssUrl, vssAuthUrl, lspPeer)
            settleOpenedEngine()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            publishEngineState(EngineGates.startFailed(e))
        }
    }

    /**
     * Opens a claim window, or extends the one already open. Returns true when
     * this call opened the window. Every caller's [onOutcome] receives the
     * window's outcome.
     */
    fun startClaimWindow(
        onOutcome: (ClaimOutcome) -> Unit,
        hardBudgetMillis: Long = 180000L,
        readyQuietMillis: Long = 45000L,
        lingerMillis: Long = 8000L
    ): Boolean {
      // The callback is added before the check, so a caller that only extends the window still
      // receives its outcome. The launch happens outside the lock.
      val first = synchronized(claimLock) {
        claimOnOutcome.add(onOutcome)
        // Any ordinary caller re-enables the stall notification, even when a sweep window opened
        // this one.
        claimTraces = true
        if (!claimWindowOpen.compareAndSet(false, true)) {
          // A window is already running: count an extension instead.
          claimExtensions.value = claimExtensions.value + 1
          return false
        }
        true
      }
      if (first) launchClaimWindow(hardBudgetMillis, readyQuietMillis, lingerMillis)
      return first
    }

    /** [SweepDrive.startSweepWindow]: a claim window without the stall
     *  notification; never joins a window that is already open. */
    override fun startSweepWindow(
        onOutcome: (ClaimOutcome) -> Unit,
        budgetMillis: Long
    ): Boolean = synchronized(claimLock) {
        // When a window is already open, this callback is not added and will receive no outcome.
        if (!claimWindowOpen.compareAndSet(false, true)) false
        else {
            claimOnOutcome.add(onOutcome)
            claimTraces = false
            true
        }
    }.also { first ->
        if (first) launchClaimWindow(budgetMillis, 45000L, 8000L)
    }

    private fun launchClaimWindow(
        hardBudgetMillis: Long,
        readyQuietMillis: Long,
        lingerMillis: Long
    ) {
      scope.launch {
        var outcome: ClaimOutcome? = null
        var waiters: List<(ClaimOutcome) -> Unit> = emptyList()
        var traces = false
        try {
            outcome = try {
                runClaimWindow(hardBudgetMillis, readyQuietMillis, lingerMillis)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ClaimOutcome.OpenFailed(e.humanMessage)
            }
        } finally {
            // Take the waiting callbacks and close the window, even on failure.
            synchronized(claimLock) {
                waiters = claimOnOutcome.toList()
                traces = claimTraces
                claimOnOutcome.clear()
                // The next window starts with the notification enabled unless a sweep window opens
                // it.
                claimTraces = true
                claimWindowOpen.set(false)
            }
        }
        val resolved = outcome
        if (resolved != null) {
            // The stall notification is posted only when the window allows it, the outcome calls
            // for it, and the app is not in the foreground.
            if (traces && resolved.owesTrace && !_foreground.value) {
                try {
                    postWakeClaimStalled?.invoke()
                } catch (e: Exception) {
                    // A failing notification must not keep the callbacks below from running.
                }
            }
            for (waiter in waiters)
                try {
                    waiter(resolved)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // One failing callback must not keep the others from running.
                }
        }
      }
    }

}
