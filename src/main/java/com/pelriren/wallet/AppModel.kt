package com.pelriren.wallet

import com.pelriren.wallet.ui.tai.worker.WorkerMint
import com.pelriren.wallet.ui.tai.worker.WorkerFate
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import com.pelriren.wallet.ui.tai.wire.InMemoryOpSeqStore
import com.pelriren.wallet.engine.EngineException
import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.net.RateService
import com.pelriren.wallet.net.TorDoor
import com.pelriren.wallet.net.UpdateService
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.persist.ReceiveCodesStore
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.persist.sealedCacheEraseRefusal
import com.pelriren.wallet.persist.walletDataPresent
import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.SpendAuth
import com.pelriren.wallet.ui.auth.verifySpendIfEnabled
import com.pelriren.wallet.ui.backup.BackupModel
import com.pelriren.wallet.ui.backup.BackupVowStore
import com.pelriren.wallet.ui.contacts.ContactsModel
import com.pelriren.wallet.ui.contacts.SidecarStore
import com.pelriren.wallet.ui.detail.PaymentDetailModel
import com.pelriren.wallet.ui.home.HomeModel
import com.pelriren.wallet.ui.onboarding.OnboardingModel
import com.pelriren.wallet.ui.receive.ReceiveModel
import com.pelriren.wallet.ui.seedwelcome.GuestImportModel
import com.pelriren.wallet.ui.seedwelcome.SeedWelcomeModel
import com.pelriren.wallet.ui.seedwelcome.SweepConfirmModel
import com.pelriren.wallet.ui.seedwelcome.SweepRescan
import com.pelriren.wallet.ui.send.ConfirmModel
import com.pelriren.wallet.ui.send.SendModel
import com.pelriren.wallet.ui.send.SendPlan
import com.pelriren.wallet.ui.settings.EraseModel
import com.pelriren.wallet.ui.settings.SettingsModel
import com.pelriren.wallet.ui.tai.CompanionPairingModel
import com.pelriren.wallet.ui.tai.DigDeeperStore
import com.pelriren.wallet.ui.tai.DisputeTapStore
import com.pelriren.wallet.ui.tai.HttpTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiChatModel
import com.pelriren.wallet.ui.tai.TaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiCompanionLinkStore
import com.pelriren.wallet.ui.tai.TaiConsent
import com.pelriren.wallet.ui.tai.TaiConsentRoad
import com.pelriren.wallet.ui.tai.TaiConsentStore
import com.pelriren.wallet.ui.tai.TaiDigDeeperWire
import com.pelriren.wallet.ui.tai.TaiFactStore
import com.pelriren.wallet.ui.tai.TaiGateModel
import com.pelriren.wallet.ui.tai.TaiMemoryModel
import com.pelriren.wallet.ui.tai.TaiOptInStore
import com.pelriren.wallet.ui.tai.TaiRoutePickStore
import com.pelriren.wallet.ui.tai.TaiSuccessHaptic
import com.pelriren.wallet.ui.tai.TaiTranscriptStore
import com.pelriren.wallet.ui.tai.TaiTurnOnStore
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowance
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowanceStore
import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.HireLaneStrings
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletMomentSession
import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.wire.sealedWireEraseRefusal
import com.pelriren.wallet.ui.tai.worker.EnvelopeModel
import com.pelriren.wallet.ui.tai.worker.WorkerControlModel
import com.pelriren.wallet.ui.tai.worker.WorkerModel
import com.pelriren.wallet.ui.tai.worker.WorkerRoad
import com.pelriren.wallet.ui.tai.worker.WorkerStores
import com.pelriren.wallet.ui.tai.worker.WorkerSurface
import com.pelriren.wallet.wake.SweepArm
import com.pelriren.wallet.wake.SweepDrive
import com.pelriren.wallet.wake.WakeLink
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Takes every store and callback through the constructor and builds the screen models from them
 * itself. It also serves as the SweepDrive for the wake sweep.
 */
class AppModel internal constructor(
    internal val engine: WalletEngine,
    internal val scope: CoroutineScope,
    private val dataDir: String,
    private val network: String,
    private val lane: LspPeer?,
    private val keeper: BackupKeeper?,
    val prefs: Prefs,
    val rates: RateService,
    val updates: UpdateService,
    /**
     * Shell-level back-up vow latch. Reset to not-vowed in [replaceWalletTeardown], so a fresh
     * wallet never inherits a prior wallet's tick.
     */
    internal val vowStore: BackupVowStore,
    /**
     * Keystore-wrapped mnemonic store, erased in [replaceWalletTeardown].
     */
    private val seedVault: SeedVault,
    internal val sidecar: SidecarStore,
    /**
     * Erases the non-mnemonic wallet sidecars. It throws on a failed erase; [replaceWalletTeardown]
     * records that failure and hands it to the sealed-cache refusal check.
     */
    private val eraseSidecar: suspend () -> Unit,
    /**
     * Erases the sealed cache key material and reports whether it is gone, so a recreated wallet
     * can never read the old wallet's cached snapshot.
     */
    private val eraseSealedCacheKey: suspend () -> Boolean,
    internal val receiveCodes: ReceiveCodesStore,
    /**
     * Tai's opt-in latch. [replaceWalletTeardown] turns it off, so a recreated wallet never
     * inherits the old wallet's consent.
     */
    private val taiOptIn: TaiOptInStore,
    private val forgetWireIdentity: suspend () -> CustodyOutcome<Unit>,
    private val taiRoutePick: TaiRoutePickStore,
    /**
     * The Tai-welcome allowance, a per-wallet grant cleared by [replaceWalletTeardown].
     */
    private val taiWelcomeAllowance: TaiWelcomeAllowanceStore,
    /**
     * The per-road durable consent store. Every road's fact is cleared by [replaceWalletTeardown].
     */
    private val taiConsent: TaiConsentStore,
    /**
     * The direct-wallet lane grant, turned off by [replaceWalletTeardown].
     */
    private val taiWalletLane: WalletLaneStore,
    /**
     * The market-hire lane grant, turned off by [replaceWalletTeardown] beside its sibling.
     */
    private val taiHireLane: HireLaneStore,
    private val taiDigDeeperStore: DigDeeperStore,
    private val taiDisputeTapStore: DisputeTapStore,
    private val taiTranscript: TaiTranscriptStore,
    private val taiFacts: TaiFactStore,
    // Null means spending is not gated by device authentication.
    private val deviceAuth: DeviceAuth? = null,
    private val taiSuccessHaptic: TaiSuccessHaptic,
    private val appLockEnabledAtBoot: Boolean,
    private val requireAuthToSendAtBoot: Boolean,
    private val postMoneyLanded: (String, Long) -> Unit,
    private val postWakeClaimStalled: () -> Unit,
    internal val burnNotes: () -> Boolean,
    /**
     * The rendezvous transport seam.
     */
    val wakeLink: WakeLink,
    /**
     * The sweep scheduling delegate; null when none is wired, in which case the teardown skips
     * disarming it.
     */
    private val sweep: SweepArm? = null,
    /**
     * The io CoroutineDispatcher, used for file and keystore work.
     */
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /**
     * The main CoroutineDispatcher, where screen state is published.
     */
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    internal val workerStores: WorkerStores,
    /**
     * Tai's companion link store. The teardown records session and identity residue on it.
     */
    private val taiBond: TaiCompanionLinkStore,
    taiClient: TaiCompanionClient = HttpTaiCompanionClient(),
    setupCardShown: Boolean,
    private val walletStands: Boolean,
    private val opensAtLaunch: Boolean,
) : SweepDrive {
    // While set, the receive cache is not written; held for the whole wallet teardown.
    // @Volatile makes a write from one thread visible to reads on any other thread without a lock,
    // but a read followed by a write is not atomic.
    @Volatile
    internal var receiveCachePaused: Boolean = false
    // Set while the seed-welcome panel is open, so it is started only once at a time.
    private var seedWelcomeClaimed: Boolean = false
    // Starts with no provider. The AtomicReference lets a provider be installed, swapped or
    // cleared from any thread, and readers see either the old function or the new one.
    private val workerBacklogMsat = AtomicReference<(() -> Long)?>(null)
    // A wallet stands at boot when its files are on disk or its words are in the vault.
    private val walletAtBoot: Boolean = walletStands || seedVault.vaulted()
    private val lspPeer: String? = lane?.toPeerString()
    private val vssUrl: String? = keeper?.vssUrl
    private val vssAuthUrl: String? = keeper?.vssAuthUrl
    val backupFacts: BackupFacts = BackupFacts(network, keeper)
    // A returning user lands on the shell, or on the backup still owed; anyone else on onboarding.
    private val initialRoot: RootDestination = when {
        !walletAtBoot -> RootDestination.Onboarding
        vowStore.vowed -> RootDestination.Backup
        else -> RootDestination.Shell
    }
    private val bootLocked: Boolean = appLockEnabledAtBoot
 // A stored wallet is Starting until it opens; without one the engine needs setup.
 private val _engineState = MutableStateFlow<EngineState>(if (walletAtBoot) EngineState.Starting else EngineState.NeedsSetup)
    /**
     * The root destination.
     */
 internal val _root = MutableStateFlow(initialRoot)
    // The live screen of the open wallet; reset to Home when the wallet is torn down.
 private val _shellScreen = MutableStateFlow<ShellScreen>(ShellScreen.Home)
    // The tab-bar selection; reset to Wallet when the wallet is torn down.
    private val _shellTab = MutableStateFlow(ShellTab.Wallet)
 internal val _locked = MutableStateFlow(bootLocked)
 internal val _lockRefusal = MutableStateFlow<String?>(null)
    /** Whether the app is in the foreground; a live foreground ends any wake-claim work. */
 // It starts false: a wake that cold-starts the process never sees ON_START.
 private val _foreground = MutableStateFlow(false)
 internal val unlockAsking = AtomicBoolean(false)
 private val autoAsked = AtomicBoolean(false)
 private val _seedWelcome = MutableStateFlow<SeedWelcomeStage?>(null)
 val seedWelcome: StateFlow<SeedWelcomeStage?> = _seedWelcome.asStateFlow()
    // Each public flow here is a read-only view of a mutable flow above, so outside callers can
    // only observe.
    val engineState: StateFlow<EngineState> = _engineState
    val root: StateFlow<RootDestination> = _root
    val shellScreen: StateFlow<ShellScreen> = _shellScreen
    val shellTab: StateFlow<ShellTab> = _shellTab
    val locked: StateFlow<Boolean> = _locked
    val lockRefusal: StateFlow<String?> = _lockRefusal
    internal val foreground: StateFlow<Boolean> = _foreground
    // AtomicBoolean lets a single compareAndSet decide which of several concurrent callers gets to
    // flip the flag.
    private val claimWindowOpen = AtomicBoolean(false)
    // The counter starts at zero, and collectors of this flow see each new value.
    /**
     * Counts claim-window extensions. [claimTimer] restarts its clock each
     * time this value changes.
     */
    private val claimExtensions = MutableStateFlow(0)
    // A CopyOnWriteArrayList copies on every add or remove, so a loop over the callbacks sees a
    // fixed snapshot and cannot fail if a callback is added or removed while it runs.
    private val claimOnOutcome = CopyOnWriteArrayList<(ClaimOutcome) -> Unit>()
    // True by default; only sweep windows clear it.
    private var claimTraces = true
    // A private object used only as a monitor, so no code outside this class can take the same
    // lock.
    private val claimLock = Any()

    val settings: SettingsModel = SettingsModel(prefs, scope, deviceAuth)
    val onboarding: OnboardingModel = OnboardingModel(
        engine, scope, dataDir, network, seedVault, lspPeer, vssUrl, vssAuthUrl, OnboardingOpenTorDoorRef(this)::invoke,
    )
    val backup: BackupModel = BackupModel(engine, vowStore, { seedVault.load()?.words })
    val receive: ReceiveModel = ReceiveModel(
        engine, scope, io, main,
        hasJitLsp = hasJitLane(network, lane),
        jitProbe = JitProbeGate.decide(lane, LspDirectory.networkHasPresetLane(network)),
        // A stored 0 means no cap.
        maxJitFeeSats = { prefs.maxJitFeeSats().takeIf { it > 0 } ?: Long.MAX_VALUE },
        walletLive = { engineHandleExists(_engineState.value) },
    )
    // Money that lands is posted as a note and handed to the receive screen's celebration.
    val home: HomeModel = HomeModel(
        engine, scope, io, main,
        onMoneyLanded = { key, receivedMsat, skimmedMsat ->
            postMoneyLanded(key, receivedMsat)
            receive.onArrival(key, receivedMsat, skimmedMsat)
        },
        setupCardAlreadyShown = setupCardShown,
        rates = rates,
    )
    val send: SendModel = SendModel(engine, scope, io, main, isOwnOffer = { it.equals(receive.offer.value, ignoreCase = true) })
    val taiGate: TaiGateModel = TaiGateModel(taiOptIn, scope)
    val walletLane: WalletLaneModel = WalletLaneModel(taiWalletLane, scope, deviceAuth)
    val hireLane: WalletLaneModel = WalletLaneModel(taiHireLane, scope, deviceAuth, HireLaneStrings.CONSENT)
    private val taiWorkerRoad: WorkerRoad = WorkerRoad.over(taiClient)
    val taiChat: TaiChatModel = TaiChatModel(
        taiClient, taiBond, scope,
        walletLane = walletLane,
        momentSession = WalletMomentSession(),
        walletLedger = { walletLedgerSnapshot() },
        hireLane = taiHireLane,
        digDeeperStore = taiDigDeeperStore,
        digDeeperPollEverySeconds = TaiDigDeeperWire.POLL_SECS,
        disputeStore = taiDisputeTapStore,
        transcript = taiTranscript,
        envelopeGate = workerStores.envelope.gate { workerBacklogMsat.get()?.invoke() ?: 0L },
    )
    val taiLedger: TaiLedgerModel = TaiLedgerModel({ taiChat.ledgerSeals.value }, { walletLedgerSnapshot() }, scope)
    val taiPairing: CompanionPairingModel =
        CompanionPairingModel(
            taiClient, scope, taiBond, deviceAuth = deviceAuth, successHaptic = taiSuccessHaptic,
            payoutNodeId = WorkerMint.nodeIdOver(engine),
        )
    /**
     * Tai's on-device memory store.
     */
    val taiMemory: TaiMemoryModel = TaiMemoryModel(taiChat, taiFacts, scope, road = taiWorkerRoad)
    val taiWorker: WorkerModel = WorkerModel(
        linkProvider = { taiBond.link.value },
        road = taiWorkerRoad,
        stores = workerStores,
        opSeq = taiClient.opCounter() ?: OpSeqCounter(InMemoryOpSeqStore()),
        mint = WorkerMint.over(engine),
        walletNetwork = network,
        walletNodeId = WorkerMint.nodeIdOver(engine),
        fate = WorkerFate.over(engine),
        keypair = WorkerMint.keypairOver(engine),
        receiveFloorSat = WorkerMint.receiveFloorOver(engine),
        scope = scope,
        io = io,
    ).also { worker -> workerBacklogMsat.set(worker::knownBacklogMsat) }
    val taiWorkerControl: WorkerControlModel =
        WorkerControlModel({ taiBond.link.value }, taiWorkerRoad, network, scope, deviceAuth)
    val taiEnvelope: EnvelopeModel =
        EnvelopeModel(workerStores.envelope, scope, deviceAuth, { taiWorker.pushEnvelopeAuthority(it) }, io)
    val taiWorkerSurface: WorkerSurface =
        WorkerSurface(taiWorkerControl, taiWorker, taiEnvelope, workerStores.identity, hireLane)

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
        // Declared before construction so the onFinished callback can refer to the model it belongs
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
                scope.launch { rememberNoteQuietly(key, note) }
                // Recording is launched without waiting; the explicit Unit makes the callback return
                // Unit rather than the Job.
                Unit
            },
            { key, destination ->
                scope.launch { rememberCounterpartyQuietly(key, destination) }
                // Same as above: the counterparty is recorded in the background and the callback
                // returns Unit.
                Unit
            },
            onFinished = {
                // Go home only while this model's confirm screen is still the one shown.
                val confirm = _shellScreen.value as? ShellScreen.Confirm
                if (confirm?.model === confirmModel) {
                    backToHome()
                }
            },
        )
        // Assigned here, once the model exists, so the onFinished check compares against this exact
        // instance from then on.
        confirmModel = created
        return created
    }

    fun selectTab(tab: ShellTab) {
        _shellTab.value = tab
    }

    // This satisfies SweepDrive by reading the current value of the foreground flow on each
    // access.
    override fun isForeground(): Boolean = _foreground.value

 // ─── Lock ───

 /** Asks device auth to unlock; without device auth the app just unlocks.
  * Only one ask runs at a time. */
 fun unlock() {
  val auth = deviceAuth
  // Without device auth there is nothing to verify, so unlock at once.
  if (auth == null) { _locked.value = false; return }
  // Drops this call while another ask is still in flight.
  if (!unlockAsking.compareAndSet(false, true)) return
  scope.launch { unlockAttempt(auth) }
 }

 fun unlockOnArrival() {
  // A shown refusal suppresses the auto-ask; otherwise ask at most once per lock entry.
  if (_lockRefusal.value != null) return
  // Re-armed by onStopped on each new lock, so arrival asks at most once per lock.
  if (!autoAsked.compareAndSet(false, true)) return
  unlock()
 }

 // ─── Foreground plumbing ───

 fun onStarted() {
  _foreground.value = true
  // The foreground flag is set before onResumed runs and before the wake link is told.
  onResumed()
  wakeLink?.onForeground()
 }

 fun onStopped() {
  _foreground.value = false
  // Re-lock when the effective app-lock setting is on. Without auth at all there
  // is nothing to lock behind.
  if (deviceAuth != null && appLockOn()) {
   _locked.value = true
   // Re-arming happens only when the lock is actually set, never on a stop without locking.
   autoAsked.set(false) // re-arm the one auto-ask for this lock entry
  }
 }

 /** The EFFECTIVE app lock: once settings have loaded, THEY decide; before that the
  * boot setting also counts. */
 private fun appLockOn(): Boolean {
  val s = settings.state.value
  // Example: boot says locked and settings are not yet loaded, so this is on; once settings load
  // with the lock off, this becomes off even though boot said on.
  return if (s.loaded) s.appLockEnabled else (s.appLockEnabled || appLockEnabledAtBoot)
 }

 /** The EFFECTIVE require-sign-in posture (the same loaded-settings-win rule as
  * [appLockOn]). */
 private fun requireAuthToSendOn(): Boolean {
  val s = settings.state.value
  // A null result from verifySpendIfEnabled below also counts as allowed.
  return if (s.loaded) s.requireAuthToSend else (s.requireAuthToSend || requireAuthToSendAtBoot)
 }

 // ─── Onboarding ───

 /** Waits for onboarding to open the wallet, then settles the opened engine. A failure
  * to open publishes a failed engine state; cancellation propagates. */
 internal suspend fun settleOnboardingOpen() {
  try {
   onboarding.awaitOpen()
  } catch (ce: CancellationException) {
   throw ce
  } catch (e: Exception) {
   // Failed open ends here; settleOpenedEngine runs only after a successful open.
   publishEngineState(EngineGates.startFailed(e))
   return
  }
  settleOpenedEngine()
 }

 private fun vaultRefusedState(e: Exception): EngineState.Failed {
  // A failure with exactly this keystore message keeps that text as the failed state; every other
  // failure goes through the generic start-failure mapping.
  if (e.message == "the recovery words couldn't be read from this phone's secure keystore") {
   return EngineState.Failed("the recovery words couldn't be read from this phone's secure keystore")
  }
  return EngineGates.startFailed(e)
 }

 fun backupFinished() {
  // Leaves the backup screen for the shell; a no-op anywhere else.
  if (_root.value == RootDestination.Backup) enterShell()
 }

 /**
  * Opens the seed-welcome panel: ALWAYS [SeedWelcomeStage.Look] first. The sweep is a
  * separate, explicit [openSeedWelcomeSweep]. Started at most once until the panel closes.
  */
 internal fun startSeedWelcome() {
  if (seedWelcomeClaimed) return
  seedWelcomeClaimed = true
  scope.launch {
   // A vault read failure does not silently degrade into the plain Look: the
   // passphrase provider throws the failure notice instead.
   var unreadableBip39Notice: String? = null
   val cachedPassphrase = try {
    val seed = seedVault.load()
    seed?.passphrase
   } catch (ce: CancellationException) {
    // A cancelled launch must stop here, not be turned into the vault-failure notice below.
    throw ce // structured concurrency, never swallowed
   } catch (e: Exception) {
    unreadableBip39Notice = lookAroundBlind(e.humanMessage)
    null
   }
   // The provider rethrows the vault failure as a wallet error on each call, so a passphrase
   // lookup fails visibly instead of returning null.
   val model = SeedWelcomeModel(engine, scope, io, main, network,
    passphrase = {
     unreadableBip39Notice?.let { throw EngineException.Wallet(it) }
     cachedPassphrase
    },
   )
   _seedWelcome.value = SeedWelcomeStage.Look(model)
   _root.value = RootDestination.SeedWelcome
   // Suspends until the model reports finished; only then is the panel closed and the shell
   // entered.
   model.finished.first { startSeedWelcomeFlag(it) }
   _seedWelcome.value = null
   // Cleared only after the panel has closed, so a repeated start while the panel is up stays a
   // no-op.
   seedWelcomeClaimed = false // re-armable only after the panel truly closed
   enterShell()
  }
 }

 /**
  * Look → Sweep, using the model's CURRENT [com.pelriren.wallet.ui.seedwelcome.SeedWelcomeModel.session];
  * does nothing without a session.
  */
 fun openSeedWelcomeSweep() {
  // Acts only from the Look stage; from Sweep or with no panel open it does nothing.
  val look = _seedWelcome.value as? SeedWelcomeStage.Look ?: return
  val session = look.model.session.value ?: return
  _seedWelcome.value = SeedWelcomeStage.Sweep(
   look.model,
   sweepConfirmFor(session, SeedWelcomeSweepRescanRef(look.model)::invoke, SeedWelcomeQuoteRef(look.model)::invoke),
  )
 }

 /** Sweep → Look, keeping the same seed-welcome model. */
 fun backFromSeedWelcomeSweep() {
  val sweep = _seedWelcome.value as? SeedWelcomeStage.Sweep ?: return
  _seedWelcome.value = SeedWelcomeStage.Look(sweep.model)
 }

 // ─── Sweep-in ───

 /** Settings → sweep-in source screen, with a fresh guest import model. */
 fun openSweepIn() {
  val settings = _shellScreen.value as? ShellScreen.Settings ?: return
  _shellScreen.value =
   ShellScreen.SweepIn(settings, GuestImportModel(engine, scope, io, main, network))
 }

 /** Back to the screen the sweep-in came from, after the guest model
  * [com.pelriren.wallet.ui.seedwelcome.GuestImportModel.leaveScreen]s. */
 fun backFromSweepIn() {
  val sweepIn = _shellScreen.value as? ShellScreen.SweepIn ?: return
  // The guest model leaves its screen before the shell stops showing it.
  sweepIn.guest.leaveScreen()
  _shellScreen.value = sweepIn.from
 }

 /** Source → confirm. Reads the guest model's CURRENT session, like
  * [openSeedWelcomeSweep]; does nothing without a session. */
 fun openSweepInConfirm() {
  val sweepIn = _shellScreen.value as? ShellScreen.SweepIn ?: return
  val session = sweepIn.guest.session.value ?: return
  _shellScreen.value = ShellScreen.SweepInConfirm(
   sweepIn.from,
   sweepIn.guest,
   sweepConfirmFor(session, SweepInConfirmRescanRef(sweepIn.guest)::invoke, SweepInConfirmQuoteRef(sweepIn.guest)::invoke),
  )
 }

 /** Confirm → source (backward), keeping the same guest model. */
 fun backFromSweepInConfirm() {
  val confirm = _shellScreen.value as? ShellScreen.SweepInConfirm ?: return
  _shellScreen.value = ShellScreen.SweepIn(confirm.from, confirm.guest)
 }

 /** The sweep finished: tells the guest model and returns to the source screen. */
 fun sweepInDone() {
  val confirm = _shellScreen.value as? ShellScreen.SweepInConfirm ?: return
  confirm.guest.sweepFinished()
  // Stays in the same guest model, so its session remains usable for another sweep.
  _shellScreen.value = ShellScreen.SweepIn(confirm.from, confirm.guest)
 }

 // ─── Contacts ───

 fun openContacts() {
  // Reachable only from Settings.
  val settings = _shellScreen.value as? ShellScreen.Settings ?: return
  _shellScreen.value =
   ShellScreen.Contacts(settings, ContactsModel(engine, sidecar, scope, io, main))
 }

 fun backFromContacts() {
  val c = _shellScreen.value as? ShellScreen.Contacts ?: return
  _shellScreen.value = c.from
 }

 // ─── Payment detail ───

 fun openDetail(payment: Payment) {
  val from = _shellScreen.value
  // Any other origin is ignored, so back always returns to Home or Contacts.
  if (from != ShellScreen.Home && from !is ShellScreen.Contacts) return // Home or Contacts only
  // The close callback only acts while this detail is still the one shown.
  var detail: PaymentDetailModel? = null
  // The model's own close callback compares by identity, so a stale detail closing after another
  // screen took over cannot pop the newer screen back to its origin.
  detail = PaymentDetailModel(payment, engine, sidecar, scope, io, main, onRemoved = {
   if ((_shellScreen.value as? ShellScreen.Detail)?.model === detail) {
    _shellScreen.value = from
   }
   // The forgotten payment leaves Home's list as well.
   scope.launch { home.refresh() }
  }, rates = rates)
  _shellScreen.value = ShellScreen.Detail(from, detail)
 }

 fun backFromDetail() {
  val d = _shellScreen.value as? ShellScreen.Detail ?: return
  _shellScreen.value = d.from
 }

 private fun sweepConfirmFor(
  session: Long,
  rescan: suspend () -> SweepRescan,
  onQuote: (SeedSweepQuote) -> Unit,
 ): SweepConfirmModel = SweepConfirmModel(
  engine, scope, io, main, session, rescan, onQuote,
  // Gate from the CURRENT effective require-sign-in posture; without device auth
  // every spend is allowed.
  verifySend = {
   val auth = deviceAuth
   if (auth == null) SpendAuth.Allowed
   else auth.verifySpendIfEnabled(requireAuthToSendOn()) ?: SpendAuth.Allowed
  },
  engineState = { _engineState.value },
  walletLive = { engineHandleExists(_engineState.value) },
 )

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
            val state = engineState.first { holdNodeOpenStateAvailable(it) }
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
        // finished erase tears the wallet down and sends the root back to Onboarding.
        if (_shellScreen.value != ShellScreen.Home) return
        _shellScreen.value = ShellScreen.Settings(
            EraseModel(
                engine,
                SettingsReplaceWalletTeardownRef(this)::invoke,
                deviceAuth,
                { wakeLink?.retireForErase() },
            ),
            BackupModel(engine, vowStore, { seedVault.load()?.words }),
        )
    }

    /**
     * Order matters. The wallet files must be confirmed gone before the seed is erased, so a
     * failed file delete still leaves the recovery words in place. Any failure releases the
     * receive-cache pause, publishes a start failure, and rethrows.
     */
    internal suspend fun replaceWalletTeardown() {
        // Hold the receive cache for the whole teardown; released once the wallet is gone or the
        // teardown fails.
        receiveCachePaused = true
        try {
            // Destroy the receive cache before the seed goes.
            receiveCodes.erase()
            withContext(io) {
                val walletDir = File(dataDir)
                walletDir.deleteRecursively()
                // Leftover files are found by checking afterwards, not by the delete's return
                // value. Throwing here happens before seedVault.erase, which is why the message
                // says the recovery words are still in the keystore.
                if (walletDataPresent(walletDir)) {
                    throw EngineException.Wallet(
                        "this phone wouldn't let go of the wallet's files \u2014 the erase stopped there, and your recovery words are still in this phone's keystore. Try again.",
                    )
                }
            }
            // The Tai-welcome grant, cleared with its wallet.
            try {
                // A later write(null) in the residue block repeats this. There, a failure counts
                // as residue instead of being ignored.
                taiWelcomeAllowance.write(null)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the broad Exception catch never swallows coroutine
                // cancellation. The same applies to the other CancellationException catches.
                throw failure
            } catch (ignored: Exception) {
                // Best-effort: a failed write must not block the wallet erase.
            }
            // The in-process latches go with the wallet too.
            TaiWelcomeAllowance.forgetInProcess()
            TaiTurnOnStore.clear()
            TaiConsent.forgetInProcess()
            // This is only reached once the wallet directory is gone and the best-effort allowance
            // clear has run.
            seedVault.erase()
            // A failed sidecar erase does not stop here; it is judged together with the sealed
            // cache key below.
            var sealedCacheErased = true
            try {
                eraseSidecar()
            } catch (failure: CancellationException) {
                throw failure
            } catch (ignored: Exception) {
                // The sidecar failure is not thrown here. It becomes the first argument of the
                // refusal check, so one message covers both the sidecar and the cache key.
                sealedCacheErased = false
            }
            val cacheKeyGone = withContext(io) { eraseSealedCacheKey() }
            // A non-null result is a refusal sentence and aborts the teardown. The seed is already
            // erased by this point.
            sealedCacheEraseRefusal(sealedCacheErased, true, cacheKeyGone)?.let { throw EngineException.Wallet(it) }
            // The vow resets only after the cache checks pass.
            vowStore.vowed = false
            // Names of tai's sealed files that could not be deleted.
            var undeletedTaiFiles: List<String> = emptyList()
            var notificationsCleared = false
            var residueFailure: Throwable? = null
            try {
                // Tai's opt-in, lanes and route picks start off for a recreated wallet.
                taiOptIn.set(false)
                taiWalletLane.set(false)
                taiHireLane.set(false)
                taiRoutePick.set(null)
                taiRoutePick.setMarketModel(null)
                taiWelcomeAllowance.write(null)
                // Every per-road consent fact dies with the wallet.
                for (road in TaiConsentRoad.entries) taiConsent.write(road, null)
                // The follow-up card's facts, wiped with their wallet.
                taiDigDeeperStore.clearPending()
                taiDigDeeperStore.recordMarket(false)
                taiDigDeeperStore.clearAsked()
                taiDisputeTapStore.clearAll()
                prefs.setSetupCardShown(false)
                withContext(io) {
                    undeletedTaiFiles = takeWorkerResidue()
                }
                withContext(io) {
                    notificationsCleared = burnNotesGone()
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A throw leaves the sealed files unaccounted for, so they count as residue.
                residueFailure = cause
                // An early throw leaves the list empty. The placeholder name makes the residue
                // check below always throw. If eraseSealedEnvelopes had already returned names,
                // those names are kept.
                if (undeletedTaiFiles.isEmpty()) {
                    undeletedTaiFiles = listOf("tai-envelope")
                }
            }
            // Sealed-file residue is reported before notification residue. When both apply, only
            // this message is shown. Any caught exception is carried as the cause.
            if (undeletedTaiFiles.isNotEmpty()) {
                throw EngineException.Wallet(
                    residueFailure?.let {
                        withCarriedCause(
                            "tai's sealed files wouldn't delete, so this phone can't say the old wallet's spending records are gone. Nothing else was left half-done \u2014 run Erase again.",
                            it,
                        )
                    } ?: "tai's sealed files wouldn't delete, so this phone can't say the old wallet's spending records are gone. Nothing else was left half-done \u2014 run Erase again.",
                )
            }
            // This is only reached when the residue block finished without throwing, because a
            // throw always makes the list above non-empty.
            if (!notificationsCleared) {
                throw EngineException.Wallet(
                    residueFailure?.let {
                        withCarriedCause(
                            "this phone wouldn't take down the old wallet's payment notifications, so one of them could still be waiting in the notification shade. Nothing else was left half-done \u2014 run Erase again.",
                            it,
                        )
                    } ?: "this phone wouldn't take down the old wallet's payment notifications, so one of them could still be waiting in the notification shade. Nothing else was left half-done \u2014 run Erase again.",
                )
            }
            // Screen models and the shell flows are reset on main.
            withContext(main) {
                home.forgetWallet()
                receive.forgetWallet()
                send.consumePlan()
                send.clear()
                taiPairing.unpair()
                // A partial memory erase stops the wipe rather than declaring everything forgotten.
                val sealedForgotten = taiMemory.eraseAll()
                // The memory check runs before the session burn and identity delete, so unreadable
                // facts stop the wipe first.
                if (!sealedForgotten.factsGone) {
                    throw EngineException.Wallet(
                        "this phone wouldn't let go of what tai remembered \u2014 the erase stopped there, and the old wallet's facts are still readable. Try again.",
                    )
                }
                // Wait up to 30 s for the session burn; on timeout the residue is recorded.
                val sessionZeroized = withTimeoutOrNull(30_000) {
                    awaitSessionBurnGone()
                } == true
                // withTimeoutOrNull yields null after 30,000 ms. The == true maps both null and
                // false to not zeroized, and the residue is noted before the refusal check can
                // throw.
                if (!sessionZeroized) taiBond.noteSessionResidue()
                // A refused wire identity delete is recorded as residue.
                val identityGone = when (val outcome = forgetWireIdentity()) {
                    is CustodyOutcome.Ok -> true
                    is CustodyOutcome.Refused -> {
                        // The identity residue is recorded even if the refusal check below throws.
                        taiBond.noteIdentityResidue(outcome.sentence, outcome.cause)
                        false
                    }
                }
                // The transcript, the session burn and the identity are judged together. Any one
                // still present aborts before the shell is reset.
                sealedWireEraseRefusal(sealedForgotten.transcriptGone, sessionZeroized, identityGone)
                    ?.let { throw EngineException.Wallet(it) }
                wakeLink.forgetWallet()
                // The recreated wallet opens on the Wallet tab.
                _shellTab.value = ShellTab.Wallet
                onboarding.reset()
                sweep?.disarm()
                wakeLink.persistent?.disarm()
                publishEngineState(EngineState.NeedsSetup)
                _shellScreen.value = ShellScreen.Home
                _root.value = RootDestination.Onboarding
                // The pause is lifted only after the root has moved to Onboarding.
                receiveCachePaused = false
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            // The pause is lifted on failure too, so the receive cache is not left held.
            receiveCachePaused = false
            // Publish the failure so the screen never reports the wallet as erased.
            withContext(main) { publishEngineState(EngineGates.startFailed(failure)) }
            throw failure
        }
    }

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
            enabled = prefs.torEnabled(),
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
        hardBudgetMillis: Long = CLAIM_HARD_BUDGET_MILLIS,
        readyQuietMillis: Long = CLAIM_READY_QUIET_MILLIS,
        lingerMillis: Long = CLAIM_MPP_LINGER_MILLIS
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
        if (first) launchClaimWindow(budgetMillis, CLAIM_READY_QUIET_MILLIS, CLAIM_MPP_LINGER_MILLIS)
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

    /**
     * Run the wake-claim window and return how the work ended: whichever of
     * the drive or the hard budget finishes first.
     */
    private suspend fun runClaimWindow(
        hardBudgetMillis: Long,
        readyQuietMillis: Long,
        lingerMillis: Long,
    ): ClaimOutcome {
        // A wake that lands in front of the UI hands the process to the user,
        // and a wallet still onboarding has nothing to drive.
        if (_foreground.value) return ClaimOutcome.ForegroundLive
        if (_root.value == RootDestination.Onboarding) return ClaimOutcome.NoWallet

        // Receipts counted so far; the drive measures new arrivals against it.
        val baseline = home.receivedCount.value

        return coroutineScope {
            val drive = async { runClaimDrive(baseline, readyQuietMillis, lingerMillis) }
            val budget = async { claimBudgetSpent(hardBudgetMillis) }
            // If both are ready at once, select favors the first clause, so the drive's outcome
            // wins over the budget.
            val outcome = select<ClaimOutcome> {
                drive.onAwait { passThroughClaimOutcomeFirst(it) }
                budget.onAwait { passThroughClaimOutcomeSecond(it) }
            }
            // First out; stop the other.
            drive.cancel()
            // coroutineScope waits for every child, so the loser must be cancelled before this can
            // return.
            budget.cancel()
            outcome
        }
    }

    /**
     * The drive: wait for the engine to settle (re-opening once if it failed),
     * then wait for the first of arrival, quiet, glass or gone. A `null`
     * answer lingers for [lingerMillis] and counts as claimed.
     */
    internal suspend fun claimDrive(
        baseline: Int,
        readyQuietMillis: Long,
        lingerMillis: Long,
    ): ClaimOutcome {
        // Limits the re-open to one per claim window. A second Failed returns OpenFailed with its
        // reason.
        var triedRecovery = false
        while (true) {
            // Starting is transitional and not an answer.
            val state = engineState.first { engineStateAvailable(it) }
            if (state is EngineState.NeedsSetup) return ClaimOutcome.NoWallet
            if (state !is EngineState.Failed) break
            if (triedRecovery) return ClaimOutcome.OpenFailed(state.why)
            delay(CLAIM_HEAL_BACKOFF_MILLIS)
            // Best-effort single re-open, only if the engine is still failed.
            if (_engineState.value is EngineState.Failed) {
                triedRecovery = true
                // Publishing Starting makes the next pass wait past it instead of re-reading the
                // stale Failed.
                publishEngineState(EngineState.Starting)
                try {
                    openAtLaunch()
                } catch (e: CancellationException) {
                    // engineState must not be left Starting for an
                    // open that will no longer publish a result.
                    if (_engineState.value == EngineState.Starting) {
                        publishEngineState(EngineState.Failed("the wake-claim window ran out mid-open"))
                    }
                    throw e
                }
            }
        }

        // The app may have come to the foreground while the engine was settling.
        if (foreground.value) return ClaimOutcome.ForegroundLive
        home.start()

        return coroutineScope {
            val arrival = async { claimDriveArrival(baseline) }
            val quiet = async { claimDriveQuiet(readyQuietMillis) }
            val glass = async { claimDriveGlass() }
            val gone = async { claimDriveGone() }
            select<ClaimOutcome?> {
                arrival.onAwait { it }
                quiet.onAwait { claimDriveKeepFirst(it) }
                glass.onAwait { claimDriveKeepSecond(it) }
                gone.onAwait { claimDriveKeepThird(it) }
            }.also {
                // First out; stop the rest.
                arrival.cancel(); quiet.cancel(); glass.cancel(); gone.cancel()
            }
        } ?: run {
            // A null from any racer means the window is claimed after lingering.
            delay(lingerMillis)
            ClaimOutcome.Claimed
        }
    }

    /**
     * Returns once [millis] pass with no claim-window extension; each
     * extension restarts the clock.
     */
    internal suspend fun claimTimer(millis: Long) {
        // Starting from the current count means only extensions made after this call restart the
        // clock.
        val seen = Ref.IntRef().apply { element = claimExtensions.value }
        while (true) {
            val extended = withTimeoutOrNull(millis) {
                // Resolve on any change from the last seen count; `first`
                // also checks the current value.
                claimExtensions.first { claimTimerChanged(it, seen) }
            }
            // A null from withTimeoutOrNull means no change came within millis, so the window
            // ends. Any change restarts the full wait: with millis 30000 and one extension at
            // 20000, this returns no sooner than 50000.
            if (extended != null) seen.element = extended else return
        }
    }

    // The start-up: the collectors, the wake link's hooks, then the stored wallet opens. Declared
    // last, so every property above is set before a launch on the immediate dispatcher runs.
    init {
        scope.launch { onboarding.step.collect(AppModelOnboardingCollector(this@AppModel)) }
        scope.launch {
            receiveCodes.codes.collect(AppModelCodesCollector(Ref.BooleanRef().apply { element = true }, this@AppModel))
        }
        scope.launch {
            combine(receive.offer, receive.chainAddress) { offer, address -> receiveCodesFrom(offer, address) }
                .collect(AppModelReceiveCodesCollector(this@AppModel))
        }
        scope.launch { home.balances.collect(AppModelBalancesCollector(this@AppModel)) }
        // Root's durable tai stores take over from the in-memory defaults.
        taiChat.adoptPickStore(taiRoutePick)
        scope.launch {
            TaiConsent.adopt(taiConsent)
            TaiWelcomeAllowance.adopt(taiWelcomeAllowance, taiBond.holdsNoBondRecord())
        }
        wakeLink.engineOpen = { engineHandleExists(_engineState.value) }
        wakeLink.onBounce = home::noteBounced
        if (walletAtBoot) {
            scope.launch { openAtLaunch() }
            // Home starts at launch in the app's own process; a wake's claim drive starts it itself.
            if (opensAtLaunch && _root.value == RootDestination.Shell) holdNodeOpen()
        }
    }
}
