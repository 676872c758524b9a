package com.pelriren.wallet.ui.tai

import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.OTHER_WORDS
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.networkDir
import com.pelriren.wallet.walletDirName
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.ui.tai.worker.EnvelopeStrings
import com.pelriren.wallet.ui.tai.worker.WorkerGlanceCopy
import com.pelriren.wallet.ui.tai.worker.WorkerIdentityCaption
import com.pelriren.wallet.ui.tai.worker.WorkerModel
import com.pelriren.wallet.ui.tai.worker.WorkerWire
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/** Tai's earning worker and its spending envelope, from the Tai tab's Companion page, paired with the stand-in companion. */
@RunWith(RobolectricTestRunner::class)
class TaiWorkerTabTest {
    private val compose = createEmptyComposeRule()
    /**
     * Only lightning funds here; the payout test counts its expected balance from this 20,000.
     */
    private val rule = AppRule { walletOnDisk(it, lightningSats = 20_000); PhoneLock.set(it) }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)
    private val companion by lazy { StandInCompanion(networkDir = networkDir(rule.context)) }

    @After fun close() {
        app.close()
        companion.close()
    }

    /**
     * Reads the wallet's node id straight from the engine, so payout bindings can be compared with
     * what the companion holds.
     */
    private fun nodeId() = runBlocking { app.model.engine.nodeId() }

    @Test
    fun earningTurnsOnBehindThePhoneLockAndOff() {
        app.pairWith(companion, compose)
        compose.pressDesc("tai-earn-switch")
        compose.pressDesc("tai-earn-confirm")
        // Confirming the switch alone starts nothing; the worker only runs after the phone lock is
        // passed.
        assertFalse(companion.worker.running)
        app.unlock()
        compose.waitWithMain { companion.worker.running }
        // Matching on isOn targets the switch in its on state, so the press turns earning off.
        compose.press(hasContentDescription("tai-earn-switch") and isOn())
        compose.seen("not earning — tai's worker is off.")
        assertFalse(companion.worker.running)
        compose.onNodeWithContentDescription("tai-earn-switch").assertIsOff()
    }

    @Test
    fun aRefusedPhoneLockStartsNothingAndGrantsNothing() {
        // Waits for the biometric prompt to be up, then fails it with a lockout, the way a user
        // who cannot pass the lock would.
        fun refuse() {
            compose.waitWithMain { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        }
        app.pairWith(companion, compose)
        compose.pressDesc("tai-earn-switch")
        compose.pressDesc("tai-earn-confirm")
        refuse()
        compose.seen("earning stayed off — this phone's lock didn't confirm it's you.", substring = true)
        compose.pressTag("tai-envelope-row")
        compose.type("2000", hasContentDescription("Envelope amount in sats"))
        compose.pressDesc("tai-envelope-submit")
        refuse()
        compose.seen("the envelope didn't change — this phone's lock didn't confirm it's you.", substring = true)
        // After both refusals the envelope text must still be the empty-envelope wording, so a
        // refused grant leaves no partial envelope behind.
        app.shows("tai has no spending envelope. Until you grant one, tai cannot spend anything — earning and answering work without it.")
        assertFalse(companion.worker.running)
        // Zero msat remaining proves the companion received no authority despite the submit.
        assertEquals(0L, companion.worker.authority.remainingMsat)
    }

    @Test
    fun theGlanceShowsWhatTheCompanionReports() {
        companion.worker.earn(1_200)
        companion.worker.earn(800)
        companion.worker.spentUsdTotal = 0.25
        app.pairWith(companion, compose)
        app.shows("Jobs done")
        // Two earn calls make two jobs, and 1,200 + 800 gives the 2,000 sats shown.
        app.shows("2")
        app.shows("2,000 sats")
        app.shows(WorkerGlanceCopy.modelSpend(0.25))
    }

    @Test
    fun aPayoutRequestIsAnsweredWithAnInvoiceFromThisWalletAndLands() {
        companion.worker.earn(3_000)
        companion.worker.requestPayout()
        app.pairWith(companion, compose)
        // Pairing alone binds the companion's payout to this wallet's node.
        assertEquals(nodeId(), companion.worker.boundNode)
        compose.waitWithMain { companion.worker.paidOutSat == 3_000L }
        app.start()
        // The rule's wallet holds 19,500 sats on lightning; the payout adds its 3,000 whenever it lands.
        compose.waitWithMain { app.model.home.balances.value?.lightningSats == 22_500L }
        app.tap("Companion")
        app.shows("Paid to your wallet")
        app.shows("3,000 sats")
    }

    @Test
    fun payoutsResumeOnceTheCompanionResyncsALostOpCounter() {
        app.pairWith(companion, compose)
        // An authority generation of 1 marks pairing as complete before the app is closed under
        // it.
        compose.waitWithMain { companion.worker.authority.gen == 1L }
        app.close()
        // Overwriting the sealed counter file with junk leaves the app unable to read its
        // operation counter on the next start.
        rule.context.filesDir.resolve("wire/op-seq-v1.sealed").writeText("torn")
        companion.worker.earn(3_000)
        companion.worker.requestPayout()
        app.start()
        app.tap("Companion")
        // The first visit to Companion reports the stumble and pays nothing out.
        app.shows(WorkerModel.PREPARE_STUMBLED_SENTENCE)
        assertEquals(0L, companion.worker.paidOutSat)
        app.tap("Back")
        app.tap("Companion")
        // Leaving and reopening Companion tries again, and once the counter is back in step the
        // 3,000 lands.
        compose.waitWithMain { companion.worker.paidOutSat == 3_000L }
    }

    @Test
    fun aRestoredWalletRebindsThePayoutAndThenIsPaid() {
        app.pairWith(companion, compose)
        val former = nodeId()
        app.close()
        // Deleting the wallet directory and writing one from other words gives the app a different
        // node id, so the companion still points at the old one.
        rule.context.filesDir.resolve(walletDirName(NETWORK)).deleteRecursively()
        walletOnDisk(rule.context, OTHER_WORDS, lightningSats = 20_000)
        companion.worker.earn(3_000)
        companion.worker.requestPayout()
        app.start()
        app.tap("Companion")
        assertNotEquals(former, nodeId())
        compose.pressTag("tai-worker-rebind-action")
        compose.seen(WorkerWire.rebindWaitingSentence(120))
        // The binding stays on the former node until the companion approves the rebind.
        assertEquals(former, companion.worker.boundNode)
        companion.approve()
        // The refresh that follows a done rebind finds the binding sound and drops the rebind row.
        compose.waitWithMain { compose.onAllNodes(hasTestTag("tai-worker-rebind-action")).fetchSemanticsNodes().isEmpty() }
        assertEquals(nodeId(), companion.worker.boundNode)
        compose.waitWithMain { companion.worker.paidOutSat == 3_000L }
    }

    @Test
    fun theEarningChannelOpensOnceTheCompanionApproves() {
        companion.worker.earn(500)
        // Two refused payouts before pairing leave the companion needing an earning channel, which
        // shows the set-up action.
        companion.worker.unpayableRefusals = 2
        app.pairWith(companion, compose)
        compose.pressTag("tai-worker-set-up-earning-action")
        // The waiting sentence gives 120 for the wait and a 200,000-sat channel with 0 yet open;
        // after approval both figures read 200,000.
        compose.seen(WorkerWire.earningOpenWaitingSentence(120, "200,000", "0"))
        companion.approve()
        compose.seen(WorkerWire.earningOpenOpenSentence("200,000", "200,000"))
    }

    @Test
    fun theWorkerIdentityDerivedFromThisWalletIsHandedOver() {
        app.pairWith(companion, compose)
        // The worker keypair is derived from this wallet, and the companion must end up holding
        // the same public key that the page prints.
        val pub = runBlocking { app.model.engine.taiWorkerKeypair()!!.pubkeyHex }
        compose.waitWithMain { companion.worker.identityPubkey == pub }
        compose.seen(WorkerIdentityCaption.DERIVED)
        compose.seen(pub, substring = true)
    }

    @Test
    fun theEnvelopeIsGrantedRaisedReducedAndRevokedAndTaisSpendIsDrawnFromIt() {
        // Pairing, and each Done that reopens the worker section, starts a refresh whose money steps
        // end with a push. Waiting for that push lets no refresh overlap the next, so none is skipped
        // and the companion's totals never change under one still in flight.
        fun thenTheRefreshPushed(step: () -> Unit) {
            // Takes the push count before the step, so only a push caused by this step ends the
            // wait.
            val pushes = companion.worker.authorityPushes
            step()
            compose.waitWithMain { companion.worker.authorityPushes > pushes }
        }
        thenTheRefreshPushed { app.pairWith(companion, compose) }
        fun submit(sats: String, label: String) {
            compose.pressTag("tai-envelope-row")
            compose.type(sats, hasContentDescription("Envelope amount in sats"))
            app.shows(label)
            compose.pressDesc("tai-envelope-submit")
        }
        submit("2000", "Grant with your phone's lock")
        // Submitting alone grants nothing; the envelope stays empty until the phone lock is
        // passed.
        assertEquals(0L, companion.worker.authority.remainingMsat)
        app.unlock()
        app.shows("envelope granted")
        // The companion counts in msat: 2,000 sats is 2,000,000.
        compose.waitWithMain { companion.worker.authority.remainingMsat == 2_000_000L }
        thenTheRefreshPushed { compose.press(hasText("Done")) }
        submit("5000", "Raise with your phone's lock")
        app.unlock()
        app.shows("envelope raised")
        compose.waitWithMain { companion.worker.authority.remainingMsat == 5_000_000L }
        thenTheRefreshPushed { compose.press(hasText("Done")) }
        // A reduction skips the phone lock, since it only narrows what tai may spend.
        submit("3000", "Reduce — no confirmation needed")
        app.shows("envelope reduced")
        compose.waitWithMain { companion.worker.authority.remainingMsat == 3_000_000L }
        companion.worker.spentUsdTotal = 0.5
        companion.worker.hiredMsatTotal = 200_000
        compose.press(hasText("Done"))
        // 2,300 is 3,000 less a 500-sat model spend and a 200-sat hire (200,000 msat).
        compose.seen("2,300 sats remaining")
        compose.waitWithMain { companion.worker.authority.remainingMsat == 2_300_000L }
        compose.pressTag("tai-envelope-row")
        app.shows("tai's worker · model spend")
        app.shows("−500 sats")
        app.shows("−200 sats")
        // The per-kind line takes msat, so 500 and 200 sats are passed as 500,000 and 200,000.
        app.shows(EnvelopeStrings.drawnByKindLine(500_000, 200_000))
        compose.pressDesc("tai-envelope-revoke")
        app.shows("envelope revoked")
        compose.waitWithMain { companion.worker.authority.remainingMsat == 0L }
        compose.press(hasText("Done"))
        app.shows("No spending envelope — tai can't spend")
    }
}
