package com.pelriren.wallet

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.pelriren.wallet.engine.RealWalletEngine
import com.pelriren.wallet.lane.CommerceLaneProvider
import com.pelriren.wallet.lane.DevLaneProvider
import com.pelriren.wallet.lane.WakeLaneProvider
import com.pelriren.wallet.net.FileUpdateHighWater
import com.pelriren.wallet.net.MempoolRateService
import com.pelriren.wallet.net.SignedManifestUpdateService
import com.pelriren.wallet.persist.DurableBackupVowStore
import com.pelriren.wallet.persist.KeystoreSealedCacheKey
import com.pelriren.wallet.persist.KeystoreSeedVault
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.persist.sealedReceiveCodesFile
import com.pelriren.wallet.persist.SealedReceiveCodesStore
import com.pelriren.wallet.persist.walletDataPresent
import com.pelriren.wallet.ui.auth.BiometricDeviceAuth
import com.pelriren.wallet.ui.contacts.FileSidecarStore
import com.pelriren.wallet.ui.notify.LocalNotes
import com.pelriren.wallet.ui.notify.ensureClaimChannel
import com.pelriren.wallet.ui.notify.ensureMoneyChannel
import com.pelriren.wallet.ui.tai.DataStoreDigDeeperStore
import com.pelriren.wallet.ui.tai.DataStoreDisputeTapStore
import com.pelriren.wallet.ui.tai.DataStoreTaiOptInStore
import com.pelriren.wallet.ui.tai.HttpTaiCompanionClient
import com.pelriren.wallet.ui.tai.KeystoreTaiMemoryKey
import com.pelriren.wallet.ui.tai.SealedTaiFactStore
import com.pelriren.wallet.ui.tai.SealedTaiTranscriptStore
import com.pelriren.wallet.ui.tai.TaiBondLoad
import com.pelriren.wallet.ui.tai.TaiCompanionLinkStore
import com.pelriren.wallet.ui.tai.durableTaiConsentStore
import com.pelriren.wallet.ui.tai.durableTaiRoutePickStore
import com.pelriren.wallet.ui.tai.durableTaiWelcomeAllowanceStore
import com.pelriren.wallet.ui.tai.WindowSuccessHaptic
import com.pelriren.wallet.ui.tai.wallet.DataStoreHireLaneStore
import com.pelriren.wallet.ui.tai.wallet.DataStoreWalletLaneStore
import com.pelriren.wallet.ui.tai.wire.FileOpSeqStore
import com.pelriren.wallet.ui.tai.wire.FileSessionStore
import com.pelriren.wallet.ui.tai.wire.KeystoreStaticKeyVault
import com.pelriren.wallet.ui.tai.wire.keystoreSealKey
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import com.pelriren.wallet.ui.tai.worker.WorkerStores
import com.pelriren.wallet.wake.ClaimJobService
import com.pelriren.wallet.wake.DataStoreWakeStore
import com.pelriren.wallet.wake.HttpUrlDoor
import com.pelriren.wallet.wake.LaneDoors
import com.pelriren.wallet.wake.laneDoorBase
import com.pelriren.wallet.wake.persistentChoiceWriter
import com.pelriren.wallet.wake.PersistentSurface
import com.pelriren.wallet.wake.SweepArm
import com.pelriren.wallet.wake.WakeLink
import com.pelriren.wallet.wake.WakeRegistrar
import com.pelriren.wallet.wake.WorkManagerSweep

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * Poor-man's DI: one process-wide [AppModel] (+ its [Prefs]) for the whole app.
 * Built lazily on first [get].
 */
class Root private constructor(context: Context) {

    /** The live activity (weak) — the biometric prompt and the success haptic anchor to it.
     *  Null while none is set. */
    @Volatile var currentActivity: WeakReference<FragmentActivity>? = null

    /** One lifetime scope for the whole app, on the main dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Built first, because the snapshot and the persistent surface's writer both read it.
     */
    val prefs = Prefs(context.applicationContext.prefsStore)
    /** A stranded-receive note left by the claim job is cleared on every start. */
    init { ClaimJobService.clearStrandedNote(context.applicationContext) }
    /**
     * Blocks the constructing thread until Prefs has been read. Fields taken from this snapshot
     * are fixed for the process and do not follow later Prefs writes. Property initializers and
     * init blocks run in declaration order, so this must stay below `prefs` and the init block
     * above.
     */
    val snapshot: Prefs.Snapshot = runBlocking { prefs.snapshot() }
    /** The dev lane, resolved once at construction. */
    private val devLane = DevLaneProvider.resolve(context.applicationContext.prefsStore)
    /**
     * Each network gets its own wallet directory under filesDir, so wallets on different networks
     * do not share files.
     */
    private val walletDir: File = context.applicationContext.filesDir
        .resolve(walletDirName(devLane.network))

    /**
     * The provider reads `currentActivity` on each call, so an activity set after construction is
     * seen. It returns null when none is set or the activity has been collected.
     */
    val deviceAuth: BiometricDeviceAuth = BiometricDeviceAuth({ currentActivity?.get() })

    /** The local notifier for money received and stalled claims; its channels are created
     *  up front. */
    private val localNotes = LocalNotes(context.applicationContext).also {
        // Channels are created before any note can be posted through `localNotes`.
        ensureMoneyChannel(context.applicationContext)
        ensureClaimChannel(context.applicationContext)
    }

    /**
     * The network is fixed by the dev lane for the life of the process. Every per-network key and
     * file below uses it.
     */
    private val network = devLane.network

    /** The lane peer for this network, honouring the dev lane's peer override. */
    private val lane: LspPeer? = LspDirectory.peerFor(network, devLane.devLspPeer)
    /**
     * Null when the directory has no peer for this network. The null is passed on to the keeper
     * lookup and to `devLaneHost`.
     */
    private val lanePeer: String? = lane?.toPeerString()
    /** The backup keeper for this network and lane peer. */
    private val keeper = BackupDirectory.keeperFor(network, lanePeer)
    /**
     * The root for the wire, sealed-tai, sidecar and update files. The wallet directory is a
     * per-network child of it.
     */
    private val filesDir = context.applicationContext.filesDir

    /** The Keystore-sealed cache key, per network. */
    private val sealedCacheKey =
        KeystoreSealedCacheKey(context.applicationContext, network)

    /**
     * One engine instance is shared by the registrar, WakeLink and the model.
     */
    private val engine = RealWalletEngine()

    /**
     * The same store that WakeLink writes to is the one it is seeded from.
     */
    private val wakeStore = DataStoreWakeStore(context.applicationContext.prefsStore)

    private val sweep: SweepArm =
        WorkManagerSweep(context.applicationContext)

    /** The standing-connection surface, started from the persisted choice; a changed choice
     *  is written back to Prefs. */
    private val persistent: PersistentSurface =
        WakeLaneProvider.persistent(
            context.applicationContext,
            snapshot.persistentListening,
            persistentChoiceWriter(scope, { Log.w(WAKE_TAG, it) }) {
                // Runs on the app scope. Write failures go to the wake log.
                prefs.setPersistentListening(it)
            },
            scope,
        )

    /** Wake registration: a registrar exists only when the lane has a door base. */
    val wakeLink: WakeLink =
        run {
            // Null when `laneDoorBase` gives no base for this network and host. WakeLink then runs
            // without a registrar.
            val registrar =
                laneDoorBase(network, devLaneHost(lanePeer))?.let {
                    WakeRegistrar(
                        engine,
                        LaneDoors(it),
                        HttpUrlDoor(),
                        log = { msg -> Log.i(WAKE_TAG, msg) },
                    )
                }
            // `initial` blocks on the wake store read at construction. `sweepArmed` is collected
            // eagerly on the app scope and reads false until the sweep's first emission.
            WakeLink(
                lane = CommerceLaneProvider.lane.name,
                network = network,
                lspPeer = lanePeer,
                engine = engine,
                registrar = registrar,
                store = wakeStore,
                initial = runBlocking { wakeStore.load() },
                bridge = WakeLaneProvider.bridge(context.applicationContext),
                scope = scope,
                log = { msg -> Log.i(WAKE_TAG, msg) },
                persistent = persistent,
                sweepArmed = sweep.armed.stateIn(scope, SharingStarted.Eagerly, false),
            )
        }

    /** The companion wire's Keystore-backed static-key vault. */
    private val taiVault = KeystoreStaticKeyVault(context.applicationContext)

    /** The wire's persisted state home: bond, session and op-seq files. */
    private val wireDir = filesDir.resolve("wire")

    /** The Keystore key the Tai fact store seals under, per network. */
    private val taiMemoryKey = KeystoreTaiMemoryKey(context.applicationContext, network)

    /** The companion bond, sealed in `bond-v1.sealed` under [wireDir]. */
    private val taiLink = TaiCompanionLinkStore(
        SealedFileStore(wireDir.resolve("bond-v1.sealed"), "bond", taiVault),
    )

    /** The bond restored at startup. */
    val bondLoad: TaiBondLoad = taiLink.restore()

    /**
     * Built last because it reads nearly every property above. Moving it earlier would pass
     * properties whose initializers have not run yet.
     */
    val model = AppModel(
        engine = engine,
        scope = scope,
        dataDir = walletDir.absolutePath,
        network = network,
        lane = lane,
        keeper = keeper,
        prefs = prefs,
        // The fee-rate service reads the user's Tor preference.
        rates = MempoolRateService({ prefs.torEnabled() }),
        // The update check shares the Tor preference.
        updates = SignedManifestUpdateService(
            { prefs.torEnabled() },
            highWater = FileUpdateHighWater(File(filesDir, "update-high-water")),
        ),
        sidecar = FileSidecarStore.forNetwork(filesDir, network, sealedCacheKey),
        receiveCodes = SealedReceiveCodesStore(
            sealedReceiveCodesFile(filesDir, network), sealedCacheKey, network,
            legacy = context.applicationContext.prefsStore,
        ),
        taiOptIn = DataStoreTaiOptInStore(context.applicationContext.prefsStore),
        taiRoutePick = durableTaiRoutePickStore(context.applicationContext),
        taiWelcomeAllowance = durableTaiWelcomeAllowanceStore(context.applicationContext),
        taiConsent = durableTaiConsentStore(context.applicationContext),
        taiWalletLane = DataStoreWalletLaneStore(context.applicationContext.prefsStore),
        taiHireLane = DataStoreHireLaneStore(context.applicationContext.prefsStore, scope),
        taiDigDeeperStore = DataStoreDigDeeperStore(context.applicationContext.prefsStore),
        taiDisputeTapStore = DataStoreDisputeTapStore(context.applicationContext.prefsStore),
        walletStands = walletDataPresent(walletDir),
        vowStore = DurableBackupVowStore(prefs, scope, snapshot.vowed),
        // The at-rest seed: Keystore-sealed, per network.
        seedVault = KeystoreSeedVault(context.applicationContext, network),
        taiClient = HttpTaiCompanionClient(
            staticKeys = taiVault,
            sessionStore = FileSessionStore(wireDir.resolve("session-v1.sealed"), taiVault),
            opSeqStore = FileOpSeqStore(wireDir.resolve("op-seq-v1.sealed"), taiVault),
            onRelayDiscovered = { taiLink.adoptDiscoveredRelay(it) },
        ),
        setupCardShown = snapshot.setupCardShown,
        workerStores = WorkerStores.sealed(
            filesDir.resolve("wire").apply { mkdirs() },
            keystoreSealKey(context.applicationContext),
            network,
        ),
        taiTranscript = SealedTaiTranscriptStore(
            filesDir.resolve("sealed-tai").resolve(network),
            keystoreSealKey(context.applicationContext),
        ),
        taiFacts = SealedTaiFactStore(
            filesDir.resolve("sealed-tai").resolve(network).resolve(SealedTaiFactStore.fileName(network)),
            taiMemoryKey,
            { taiMemoryKey.erase() },
        ),
        taiSuccessHaptic = WindowSuccessHaptic { currentActivity?.get() },
        appLockEnabledAtBoot = snapshot.appLockEnabled,
        requireAuthToSendAtBoot = snapshot.requireAuthToSend,
        opensAtLaunch = context is Activity,
        // Erases this network's sidecar files.
        eraseSidecar = {
            FileSidecarStore.eraseForNetwork(filesDir, network, sealedCacheKey)
        },
        eraseSealedCacheKey = { sealedCacheKey.erase() },
        taiBond = taiLink,
        forgetWireIdentity = { taiVault.forget() },
        deviceAuth = deviceAuth,
        postMoneyLanded = { key, amountMsat -> localNotes.moneyLanded(key, amountMsat) },
        postWakeClaimStalled = { localNotes.wakeClaimStalled() },
        // Wipe sweeps every pending note.
        burnNotes = { localNotes.cancelAll() },
        wakeLink = wakeLink,
        sweep = sweep,
    )

    companion object {
        private const val WAKE_TAG = "pelriren-wake"

        @Volatile private var instance: Root? = null

        // Double-checked locking: the volatile read skips the lock once built, and the second
        // check inside the lock stops two racing callers from building two roots. Only the first
        // caller's context is used. Later contexts are ignored, including for the model's
        // `opensAtLaunch` test, which checks whether that first context was an Activity.
        fun get(context: Context): Root = instance ?: synchronized(this) {
            instance ?: Root(context).also { instance = it }
        }
    }
}
