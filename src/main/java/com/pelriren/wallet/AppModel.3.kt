package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineException
import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.net.RateService
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.SpendAuth
import com.pelriren.wallet.ui.auth.verifySpendIfEnabled
import com.pelriren.wallet.ui.contacts.ContactsModel
import com.pelriren.wallet.ui.contacts.SidecarStore
import com.pelriren.wallet.ui.detail.PaymentDetailModel
import com.pelriren.wallet.ui.onboarding.OnboardingModel
import com.pelriren.wallet.ui.seedwelcome.GuestImportModel
import com.pelriren.wallet.ui.seedwelcome.SeedWelcomeModel
import com.pelriren.wallet.ui.seedwelcome.SweepConfirmModel
import com.pelriren.wallet.ui.seedwelcome.SweepRescan
import com.pelriren.wallet.ui.settings.SettingsModel
import com.pelriren.wallet.wake.SweepDrive
import com.pelriren.wallet.wake.WakeLink
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppModel(
 internal val engine: WalletEngine,
 internal val scope: CoroutineScope,
 private val network: String,
 private val rates: RateService,
 private val seedVault: SeedVault,
 internal val sidecar: SidecarStore,
 private val onboarding: OnboardingModel,
 private val settings: SettingsModel,
 private val io: CoroutineDispatcher,
 private val main: CoroutineDispatcher,
 bootLocked: Boolean,
 initialRoot: RootDestination,
 private val deviceAuth: DeviceAuth? = null,
 private val appLockEnabledAtBoot: Boolean = false,
 private val requireAuthToSendAtBoot: Boolean = false,
 private val wakeLink: WakeLink? = null,
) : SweepDrive {

 // Set while the seed-welcome panel is open, so it is started only once at a time.
 private var seedWelcomeClaimed = false

 private val _engineState = MutableStateFlow<EngineState>(EngineState.Fresh)
 internal val _root = MutableStateFlow(initialRoot)
 private val _shellScreen = MutableStateFlow<ShellScreen>(ShellScreen.Home)
 internal val _locked = MutableStateFlow(bootLocked)
 internal val _lockRefusal = MutableStateFlow<String?>(null)
 private val _foreground = MutableStateFlow(false)
 internal val unlockAsking = AtomicBoolean(false)
 private val autoAsked = AtomicBoolean(false)
 private val _seedWelcome = MutableStateFlow<SeedWelcomeStage?>(null)
 val seedWelcome: StateFlow<SeedWelcomeStage?> = _seedWelcome.asStateFlow()

 // ─── Lock ───

 /** Asks device auth to unlock; without device auth the app just unlocks.
  * Only one ask runs at a time. */
 fun unlock() {
  val auth = deviceAuth
  // Without device auth there is nothing to verify, so unlock at once.
  if (auth == null) { _locked.value = false; return }
  // Drops this call while another ask is still in flight.
  if (!unlockAsking.compareAndSet(false, true)) return
  scope.launch { runUnlock(auth, this@AppModel) }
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
    cachedPassphrase = {
     unreadableBip39Notice?.let { throw EngineException.Wallet(it) }
     cachedPassphrase
    },
   )
   _seedWelcome.value = SeedWelcomeStage.Look(model)
   _root.value = RootDestination.SeedWelcome
   // Suspends until the model reports finished; only then is the panel closed and the shell
   // entered.
   model.finished.first { it }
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
   sweepConfirmFor(session, { look.model.rescan() }, { look.model.setRescanQuoted(it) }),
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
   sweepConfirmFor(session, { sweepIn.guest.rescan() }, { sweepIn.guest.setRescanQuoted(it) }),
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
  detail = PaymentDetailModel(payment, engine, sidecar, scope, io, main, onClose = {
   if ((_shellScreen.value as? ShellScreen.Detail)?.model === detail) {
    _shellScreen.value = from
   }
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
  gatePassword = {
   val auth = deviceAuth
   if (auth == null) SpendAuth.Allowed
   else auth.verifySpendIfEnabled(requireAuthToSendOn()) ?: SpendAuth.Allowed
  },
  walletGates = { _engineState.value },
  walletOpen = { engineHandleExists(_engineState.value) },
 )
}
