package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.net.FakeRateService
import com.pelriren.wallet.net.FakeUpdateService
import com.pelriren.wallet.net.RateService
import com.pelriren.wallet.net.UpdateService
import com.pelriren.wallet.persist.InMemoryReceiveCodesStore
import com.pelriren.wallet.persist.InMemorySeedVault
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.persist.ReceiveCodesStore
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.SpendAuth
import com.pelriren.wallet.ui.auth.verifySpendIfEnabled
import com.pelriren.wallet.ui.backup.BackupModel
import com.pelriren.wallet.ui.backup.BackupVowStore
import com.pelriren.wallet.ui.backup.InMemoryBackupVowStore
import com.pelriren.wallet.ui.contacts.FakeSidecarStore
import com.pelriren.wallet.ui.contacts.SidecarStore
import com.pelriren.wallet.ui.home.HomeModel
import com.pelriren.wallet.ui.onboarding.OnboardingModel
import com.pelriren.wallet.ui.receive.ReceiveModel
import com.pelriren.wallet.ui.send.ConfirmModel
import com.pelriren.wallet.ui.send.SendModel
import com.pelriren.wallet.ui.send.SendPlan
import com.pelriren.wallet.ui.settings.SettingsModel
import com.pelriren.wallet.ui.tai.CompanionPairingModel
import com.pelriren.wallet.ui.tai.DigDeeperStore
import com.pelriren.wallet.ui.tai.DisputeTapStore
import com.pelriren.wallet.ui.tai.HttpTaiCompanionClient
import com.pelriren.wallet.ui.tai.InMemoryDigDeeperStore
import com.pelriren.wallet.ui.tai.InMemoryDisputeTapStore
import com.pelriren.wallet.ui.tai.InMemoryTaiConsentStore
import com.pelriren.wallet.ui.tai.InMemoryTaiFactStore
import com.pelriren.wallet.ui.tai.InMemoryTaiOptInStore
import com.pelriren.wallet.ui.tai.InMemoryTaiRoutePickStore
import com.pelriren.wallet.ui.tai.InMemoryTaiTranscriptStore
import com.pelriren.wallet.ui.tai.InMemoryTaiWelcomeAllowanceStore
import com.pelriren.wallet.ui.tai.TaiChatModel
import com.pelriren.wallet.ui.tai.TaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiCompanionLinkStore
import com.pelriren.wallet.ui.tai.TaiConsentStore
import com.pelriren.wallet.ui.tai.TaiFactStore
import com.pelriren.wallet.ui.tai.TaiGateModel
import com.pelriren.wallet.ui.tai.TaiMemoryModel
import com.pelriren.wallet.ui.tai.TaiOptInStore
import com.pelriren.wallet.ui.tai.TaiRoutePickStore
import com.pelriren.wallet.ui.tai.TaiSuccessHaptic
import com.pelriren.wallet.ui.tai.TaiTranscriptStore
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowanceStore
import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.InMemoryHireLaneStore
import com.pelriren.wallet.ui.tai.wallet.InMemoryWalletLaneStore
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneStore
import com.pelriren.wallet.ui.tai.worker.EnvelopeModel
import com.pelriren.wallet.ui.tai.worker.WorkerControlModel
import com.pelriren.wallet.ui.tai.worker.WorkerModel
import com.pelriren.wallet.ui.tai.worker.WorkerStores
import com.pelriren.wallet.ui.tai.worker.WorkerSurface
import com.pelriren.wallet.wake.SweepArm
import com.pelriren.wallet.wake.SweepDrive
import com.pelriren.wallet.wake.WakeLink
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    name: String,
    dataDir: String,
    peer: LspPeer? = null,
    keeper: BackupKeeper? = null,
    prefs: Prefs,
    debug: Boolean,
    rates: RateService = FakeRateService(),
    val updates: UpdateService = FakeUpdateService(),
    backupVows: BackupVowStore = InMemoryBackupVowStore(),
    seedVault: SeedVault = InMemorySeedVault(),
    sidecars: SidecarStore = FakeSidecarStore(),
    onRecover: suspend () -> Unit = {},
    onNotice: suspend () -> Unit = {},
    receiveCodes: ReceiveCodesStore = InMemoryReceiveCodesStore(),
    taiOptIn: TaiOptInStore = InMemoryTaiOptInStore(),
    taiClient: TaiCompanionClient = HttpTaiCompanionClient(),
    taiLink: TaiCompanionLinkStore = TaiCompanionLinkStore(),
    onTaiEvent: suspend () -> Unit = {},
    taiRoutePicks: TaiRoutePickStore = InMemoryTaiRoutePickStore(),
    taiWelcome: TaiWelcomeAllowanceStore = InMemoryTaiWelcomeAllowanceStore(),
    taiConsent: TaiConsentStore = InMemoryTaiConsentStore(),
    walletLaneStore: WalletLaneStore = InMemoryWalletLaneStore(),
    val taiHireLane: HireLaneStore = InMemoryHireLaneStore(),
    digDeeper: DigDeeperStore = InMemoryDigDeeperStore(),
    disputeTaps: DisputeTapStore = InMemoryDisputeTapStore(),
    taiTranscript: TaiTranscriptStore = InMemoryTaiTranscriptStore(),
    taiFacts: TaiFactStore = InMemoryTaiFactStore(),
    recoveryMode: Boolean = false,
    // Null means spending is not gated by device authentication.
    private val deviceAuth: DeviceAuth? = null,
    haptic: TaiSuccessHaptic = TaiSuccessHaptic.NONE,
    demoMode: Boolean = false,
    offlineMode: Boolean = false,
    onSweep: ((Boolean, KillSwitch.Command?) -> Unit)? = null,
    onWake: (() -> Unit)? = null,
    isForegroundProvider: () -> Boolean = { true },
    val wakeLink: WakeLink? = null,
    sweepArm: SweepArm? = null,
    startEngine: Boolean = true,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    workerStores: WorkerStores = WorkerStores.inMemory(),
) : SweepDrive {
    val backupFacts: BackupFacts
    val onboarding: OnboardingModel
    val backup: BackupModel
    val home: HomeModel
    val receive: ReceiveModel
    val send: SendModel
    val settings: SettingsModel
    val taiGate: TaiGateModel
    val walletLane: WalletLaneModel
    val hireLane: WalletLaneModel
    val workerBacklogMsat: AtomicReference<() -> Long>
    val taiChat: TaiChatModel
    val taiLedger: TaiLedgerModel
    val taiPairing: CompanionPairingModel
    val taiMemory: TaiMemoryModel
    val taiWorker: WorkerModel
    val taiWorkerControl: WorkerControlModel
    val taiEnvelope: EnvelopeModel
    val taiWorkerSurface: WorkerSurface
    private val _engineState: MutableStateFlow<EngineState>
    val engineState: StateFlow<EngineState>
    private val _root: MutableStateFlow<RootDestination>
    val root: StateFlow<RootDestination>
    private val _shellScreen: MutableStateFlow<ShellScreen>
    val shellScreen: StateFlow<ShellScreen>
    private val _shellTab: MutableStateFlow<ShellTab>
    val shellTab: StateFlow<ShellTab>
    val locked: StateFlow<Boolean>
    val lockRefusal: StateFlow<String?>
    private val _foreground: MutableStateFlow<Boolean>

    private fun publishEngineState(state: EngineState) {
        _engineState.value = state
        // The state flow is updated first, then home and receive are told in that order, so both
        // read the same state.
        home.onEngineState(state)
        receive.onEngineState(state)
    }

    private suspend fun settleOpenedEngine() {
        // Syncing is published before the blocking sync starts, so screens can show progress for
        // its whole duration.
        publishEngineState(EngineState.Syncing)
        try {
            // The engine sync runs on the io dispatcher, which keeps it off the main dispatcher.
            withContext(io) { engine.sync() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed sync does not block opening; home shows that the chain is catching up.
            home.noteChainCatchingUp()
        }
        // Home is refreshed only when the shell is the root; during onboarding or other roots the
        // refresh is skipped.
        if (_root.value == RootDestination.Shell) {
            home.refresh()
        }
        // Ready is published after the sync attempt and the optional home refresh, so observers
        // never see Ready while the sync is still running.
        publishEngineState(EngineState.Ready)
        // The wake link hears about readiness only after Ready has reached every observer.
        wakeLink?.onEngineReady()
    }

    private fun newConfirmModel(plan: SendPlan): ConfirmModel {
        // Declared before construction so the onDone callback can refer to the model it belongs
        // to; it is filled in only after the constructor returns.
        var confirmModel: ConfirmModel? = null
        val created = ConfirmModel(
            plan,
            engine,
            scope,
            { _engineState.value },
            io,
            main,
            {
                val auth = deviceAuth
                if (auth == null) {
                    SpendAuth.Allowed
                } else {
                    // A null result from verifySpendIfEnabled is treated as Allowed, the same as
                    // having no device authentication.
                    auth.verifySpendIfEnabled(requireAuthToSendOn()) ?: SpendAuth.Allowed
                }
            },
            { key, note ->
                scope.launch { send.stageRefundMemoIntent(key, note) }
                // Staging is launched without waiting; the explicit Unit makes the callback return
                // Unit rather than the Job.
                Unit
            },
            { key, destination ->
                scope.launch { send.stageRefundIntent(key, destination) }
                // Same as above: the refund intent is staged in the background and the callback
                // returns Unit.
                Unit
            },
            onDone = {
                // Go home only while this model's confirm screen is still the one shown.
                val confirm = _shellScreen.value as? ShellScreen.Confirm
                if (confirm?.model === confirmModel) {
                    backToHome()
                }
            },
        )
        // Assigned here, once the model exists, so the onDone check compares against this exact
        // instance from then on.
        confirmModel = created
        return created
    }

    fun selectTab(tab: ShellTab) {
        _shellTab.value = tab
    }

    // This satisfies SweepDrive by reading the current value of the foreground flow on each
    // access.
    override val isForeground: Boolean
        get() = _foreground.value
}
