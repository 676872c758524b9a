package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineException
import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.persist.ReceiveCodesStore
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.persist.sealedCacheEraseRefusal
import com.pelriren.wallet.persist.walletDataPresent
import com.pelriren.wallet.ui.backup.BackupVowStore
import com.pelriren.wallet.ui.tai.DigDeeperStore
import com.pelriren.wallet.ui.tai.DisputeTapStore
import com.pelriren.wallet.ui.tai.TaiCompanionLinkStore
import com.pelriren.wallet.ui.tai.TaiConsent
import com.pelriren.wallet.ui.tai.TaiConsentRoad
import com.pelriren.wallet.ui.tai.TaiConsentStore
import com.pelriren.wallet.ui.tai.TaiMemoryModel
import com.pelriren.wallet.ui.tai.TaiOptInStore
import com.pelriren.wallet.ui.tai.TaiRoutePickStore
import com.pelriren.wallet.ui.tai.TaiTurnOnStore
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowance
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowanceStore
import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletLaneStore
import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.wire.sealedWireEraseRefusal
import com.pelriren.wallet.wake.SweepArm
import com.pelriren.wallet.wake.SweepDrive
import com.pelriren.wallet.wake.WakeLink

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class AppModel private constructor(
    private val scope: CoroutineScope,
    private val dataDir: String,
    private val prefs: Prefs,
    /**
     * Shell-level back-up vow latch. Reset to not-vowed in [replaceWalletTeardown], so a fresh
     * wallet never inherits a prior wallet's tick.
     */
    private val vowStore: BackupVowStore,
    /**
     * Keystore-wrapped mnemonic store, erased in [replaceWalletTeardown].
     */
    private val seedVault: SeedVault,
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
    private val receiveCodes: ReceiveCodesStore,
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
    /**
     * The rendezvous transport seam.
     */
    private val wakeLink: WakeLink,
    /**
     * The sweep scheduling delegate; null when none is wired, in which case the teardown skips
     * disarming it.
     */
    private val sweep: SweepArm? = null,
    /**
     * The io CoroutineDispatcher, used for file and keystore work.
     */
    private val io: CoroutineDispatcher,
    /**
     * The main CoroutineDispatcher, where screen state is published.
     */
    private val main: CoroutineDispatcher,
    /**
     * Tai's companion link store. The teardown records session and identity residue on it.
     */
    private val taiBond: TaiCompanionLinkStore,
    /**
     * Tai's on-device memory store.
     */
    private val taiMemory: TaiMemoryModel,
    /**
     * The root destination.
     */
    private val _root: MutableStateFlow<RootDestination>,
    // The live screen of the open wallet; reset to Home when the wallet is torn down.
    private val _shellScreen: MutableStateFlow<ShellScreen>,
    // The tab-bar selection; reset to Wallet when the wallet is torn down.
    private val _shellTab: MutableStateFlow<ShellTab>,
) : SweepDrive {

    // While set, the receive cache is not written; held for the whole wallet teardown.
    @Volatile
    private var receiveCachePaused = false

    /**
     * Order matters. The wallet files must be confirmed gone before the seed is erased, so a
     * failed file delete still leaves the recovery words in place. Any failure releases the
     * receive-cache pause, publishes a start failure, and rethrows.
     */
    private suspend fun replaceWalletTeardown() {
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
            vowStore.setVowed(false)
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
                    undeletedTaiFiles = taiBond.eraseSealedEnvelopes()
                }
                withContext(io) {
                    notificationsCleared = taiBond.clearPaymentNotifications()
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
                getHome().forgetWallet()
                getReceive().forgetWallet()
                getSend().consumePlan()
                getSend().clear()
                getTaiPairing().unpair()
                // A partial memory erase stops the wipe rather than declaring everything forgotten.
                val sealedForgotten = getTaiMemory().eraseAll()
                // The memory check runs before the session burn and identity delete, so unreadable
                // facts stop the wipe first.
                if (!sealedForgotten.factsGone) {
                    throw EngineException.Wallet(
                        "this phone wouldn't let go of what tai remembered \u2014 the erase stopped there, and the old wallet's facts are still readable. Try again.",
                    )
                }
                // Wait up to 30 s for the session burn; on timeout the residue is recorded.
                val sessionZeroized = withTimeoutOrNull(30_000) {
                    taiBond.awaitSessionBurnGone()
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
                // These steps are skipped when no wake link is returned.
                getWakeLink()?.forgetWallet()
                // The recreated wallet opens on the Wallet tab.
                _shellTab.value = ShellTab.Wallet
                getOnboarding().reset()
                sweep?.disarm()
                getWakeLink()?.persistent?.disarm()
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

}
