package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.net.RateService
import com.pelriren.wallet.net.UpdateService
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.persist.ReceiveCodesStore
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.backup.BackupModel
import com.pelriren.wallet.ui.backup.BackupVowStore
import com.pelriren.wallet.ui.contacts.SidecarStore
import com.pelriren.wallet.ui.home.HomeModel
import com.pelriren.wallet.ui.onboarding.OnboardingModel
import com.pelriren.wallet.ui.receive.ReceiveModel
import com.pelriren.wallet.ui.send.SendModel
import com.pelriren.wallet.ui.settings.SettingsModel
import com.pelriren.wallet.ui.tai.CompanionPairingModel
import com.pelriren.wallet.ui.tai.DigDeeperStore
import com.pelriren.wallet.ui.tai.DisputeTapStore
import com.pelriren.wallet.ui.tai.TaiChatModel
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
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView
import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.worker.EnvelopeModel
import com.pelriren.wallet.ui.tai.worker.WorkerControlModel
import com.pelriren.wallet.ui.tai.worker.WorkerModel
import com.pelriren.wallet.ui.tai.worker.WorkerRoad
import com.pelriren.wallet.ui.tai.worker.WorkerStores
import com.pelriren.wallet.ui.tai.worker.WorkerSurface
import com.pelriren.wallet.wake.SweepArm
import com.pelriren.wallet.wake.SweepDrive
import com.pelriren.wallet.wake.WakeLink
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Takes every store, model, callback and mutable state flow through the constructor and builds
 * none of them itself. It also serves as the SweepDrive for the wake sweep.
 */
class AppModel(
    internal val engine: WalletEngine,
    internal val scope: CoroutineScope,
    private val dataDir: String,
    private val network: String,
    private val lane: LspPeer,
    private val keeper: BackupKeeper,
    val prefs: Prefs,
    val rates: RateService,
    val updates: UpdateService,
    internal val vowStore: BackupVowStore,
    private val seedVault: SeedVault,
    internal val sidecar: SidecarStore,
    private val eraseSidecar: suspend () -> Unit,
    private val eraseSealedCacheKey: suspend () -> Boolean,
    internal val receiveCodes: ReceiveCodesStore,
    private val taiOptIn: TaiOptInStore,
    private val forgetWireIdentity: suspend () -> CustodyOutcome<Unit>,
    private val taiRoutePick: TaiRoutePickStore,
    private val taiWelcomeAllowance: TaiWelcomeAllowanceStore,
    private val taiConsent: TaiConsentStore,
    private val taiWalletLane: WalletLaneStore,
    private val taiHireLane: HireLaneStore,
    private val taiDigDeeperStore: DigDeeperStore,
    private val taiDisputeTapStore: DisputeTapStore,
    private val taiTranscript: TaiTranscriptStore,
    private val taiFacts: TaiFactStore,
    private val deviceAuth: DeviceAuth,
    private val taiSuccessHaptic: TaiSuccessHaptic,
    private val appLockEnabledAtBoot: Boolean,
    private val requireAuthToSendAtBoot: Boolean,
    private val postMoneyLanded: (String, Long) -> Unit,
    private val postWakeClaimStalled: () -> Unit,
    internal val burnNotes: () -> Boolean,
    private val wakeLink: WakeLink,
    private val sweep: SweepArm,
    private val io: CoroutineDispatcher,
    private val main: CoroutineDispatcher,
    internal val workerStores: WorkerStores,
    private val lspPeer: String,
    private val vssUrl: String,
    private val vssAuthUrl: String,
    private val backupFacts: BackupFacts,
    val onboarding: OnboardingModel,
    val backup: BackupModel,
    private val home: HomeModel,
    private val receive: ReceiveModel,
    private val send: SendModel,
    private val settings: SettingsModel,
    private val taiGate: TaiGateModel,
    private val taiBond: TaiCompanionLinkStore,
    private val walletLane: WalletLaneModel,
    private val hireLane: WalletLaneModel,
    private val walletLedgerSnapshot: suspend () -> WalletLedgerView,
    val taiChat: TaiChatModel,
    val taiLedger: TaiLedgerModel,
    val taiPairing: CompanionPairingModel,
    private val taiMemory: TaiMemoryModel,
    private val taiWorkerRoad: WorkerRoad,
    private val taiWorker: WorkerModel,
    private val taiWorkerControl: WorkerControlModel,
    private val taiEnvelope: EnvelopeModel,
    private val taiWorkerSurface: WorkerSurface,
    private val _engineState: MutableStateFlow<EngineState>,
    private val walletStands: Boolean,
    internal val _root: MutableStateFlow<RootDestination>,
    private val _shellScreen: MutableStateFlow<ShellScreen>,
    private val _shellTab: MutableStateFlow<ShellTab>,
    internal val _locked: MutableStateFlow<Boolean>,
    internal val _lockRefusal: MutableStateFlow<String>,
    private val _foreground: MutableStateFlow<Boolean>,
    private val _seedWelcome: MutableStateFlow<SeedWelcomeStage>,
    private val opensAtLaunch: Boolean,
) : SweepDrive {
    // @Volatile makes a write from one thread visible to reads on any other thread without a lock,
    // but a read followed by a write is not atomic.
    @Volatile
    internal var receiveCachePaused: Boolean = false
    private var seedWelcomeClaimed: Boolean = false
    // Starts with no provider. The AtomicReference lets a provider be installed, swapped or
    // cleared from any thread, and readers see either the old function or the new one.
    private val workerBacklogMsat = AtomicReference<(() -> Long)?>(null)
    // Each public flow here is a read-only view of a mutable flow passed to the constructor. The
    // creator and this class share the same mutable instance, while outside callers can only
    // observe.
    val engineState: StateFlow<EngineState> = _engineState
    val root: StateFlow<RootDestination> = _root
    val shellScreen: StateFlow<ShellScreen> = _shellScreen
    val shellTab: StateFlow<ShellTab> = _shellTab
    val locked: StateFlow<Boolean> = _locked
    val lockRefusal: StateFlow<String> = _lockRefusal
    internal val foreground: StateFlow<Boolean> = _foreground
    // AtomicBoolean lets a single compareAndSet decide which of several concurrent callers gets to
    // flip the flag.
    internal val unlockAsking = AtomicBoolean(false)
    private val autoAsked = AtomicBoolean(false)
    val seedWelcome: StateFlow<SeedWelcomeStage> = _seedWelcome
    private val claimWindowOpen = AtomicBoolean(false)
    // The counter starts at zero, and collectors of this flow see each new value.
    private val claimExtensions = MutableStateFlow(0)
    // A CopyOnWriteArrayList copies on every add or remove, so a loop over the callbacks sees a
    // fixed snapshot and cannot fail if a callback is added or removed while it runs.
    private val claimOnOutcome = CopyOnWriteArrayList<(ClaimOutcome) -> Unit>()
    private var claimTraces: Boolean = false
    // A private object used only as a monitor, so no code outside this class can take the same
    // lock.
    private val claimLock = Any()
}
