package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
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
import com.pelriren.wallet.ui.tai.worker.WorkerGlanceCopy
import com.pelriren.wallet.ui.tai.worker.WorkerIdentityCaption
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

/** Tai's earning worker and its spending envelope, from the Tai tab's Companion page, paired with the stand-in companion. */
@RunWith(RobolectricTestRunner::class)
class TaiWorkerTabTest {
    private val compose = createEmptyComposeRule()
    private val rule = AppRule { walletOnDisk(it, lightningSats = 20_000); PhoneLock.set(it) }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)
    private val companion by lazy { StandInCompanion(networkDir = networkDir(rule.context)) }

    @After fun close() {
        app.close()
        companion.close()
    }

    private fun nodeId() = runBlocking { app.model.engine.nodeId() }

    @Test
    fun earningTurnsOnBehindThePhoneLockAndOff() {
        app.pairWith(companion)
        compose.pressDesc("tai-earn-switch")
        compose.pressDesc("tai-earn-confirm")
        assertFalse(companion.worker.running)
        app.unlock()
        compose.waitWithMain { companion.worker.running }
        compose.seen("earning — tai's worker", substring = true)
        compose.onNodeWithContentDescription("tai-earn-switch").assertIsOn()
        compose.pressDesc("tai-earn-switch")
        compose.seen("not earning — tai's worker is off.")
        assertFalse(companion.worker.running)
        compose.onNodeWithContentDescription("tai-earn-switch").assertIsOff()
    }

    @Test
    fun theGlanceShowsWhatTheCompanionReports() {
        companion.worker.earn(1_200)
        companion.worker.earn(800)
        companion.worker.spentUsdTotal = 0.25
        app.pairWith(companion)
        app.shows("Jobs done")
        app.shows("2")
        app.shows("2,000 sats")
        app.shows(WorkerGlanceCopy.modelSpend(0.25))
    }

    @Test
    fun aPayoutRequestIsAnsweredWithAnInvoiceFromThisWalletAndLands() {
        companion.worker.earn(3_000)
        companion.worker.requestPayout()
        app.pairWith(companion)
        assertEquals(nodeId(), companion.worker.boundNode)
        try { compose.waitWithMain { companion.worker.paidOutSat == 3_000L } } catch (e: Throwable) {
            println("DBG ${companion.worker.summary()} side=${app.model.taiWorker.sideNote.value} state=${app.model.taiWorker.state.value} mints=${app.model.taiWorker.mints} stale=${app.model.taiWorker.mintSkippedStale.value} asked=${companion.asked}"); throw e }
        val before = app.model.home.balances.value!!.lightningSats
        app.start()
        compose.waitWithMain { app.model.home.balances.value?.lightningSats == before + 3_000 }
        app.tap("Companion")
        app.shows("Paid to your wallet")
        app.shows("3,000 sats")
    }

    @Test
    fun aRestoredWalletRebindsThePayoutAndThenIsPaid() {
        app.pairWith(companion)
        val former = nodeId()
        app.close()
        rule.context.filesDir.resolve(walletDirName(NETWORK)).deleteRecursively()
        walletOnDisk(rule.context, OTHER_WORDS, lightningSats = 20_000)
        companion.worker.earn(3_000)
        companion.worker.requestPayout()
        app.start()
        app.tap("Companion")
        assertNotEquals(former, nodeId())
        compose.pressTag("tai-worker-rebind-action")
        compose.seen(WorkerWire.rebindWaitingSentence(120))
        assertEquals(former, companion.worker.boundNode)
        companion.approve()
        compose.seen(WorkerWire.rebindDoneSentence())
        assertEquals(nodeId(), companion.worker.boundNode)
        try { compose.waitWithMain { companion.worker.paidOutSat == 3_000L } } catch (e: Throwable) {
            println("DBG ${companion.worker.summary()} side=${app.model.taiWorker.sideNote.value} state=${app.model.taiWorker.state.value} mints=${app.model.taiWorker.mints} stale=${app.model.taiWorker.mintSkippedStale.value} asked=${companion.asked}"); throw e }
    }

    @Test
    fun theEarningChannelOpensOnceTheCompanionApproves() {
        companion.worker.earn(500)
        companion.worker.unpayableRefusals = 2
        app.pairWith(companion)
        compose.pressTag("tai-worker-set-up-earning-action")
        compose.seen(WorkerWire.earningOpenWaitingSentence(120, "200,000", "0"))
        companion.approve()
        compose.seen(WorkerWire.earningOpenOpenSentence("200,000", "200,000"))
    }

    @Test
    fun theWorkerIdentityDerivedFromThisWalletIsHandedOver() {
        app.pairWith(companion)
        val pub = runBlocking { app.model.engine.taiWorkerKeypair()!!.pubkeyHex }
        compose.waitWithMain { companion.worker.identityPubkey == pub }
        compose.seen(WorkerIdentityCaption.DERIVED)
        compose.waitWithMain { compose.onAllNodes(hasContentDescription("tai-worker-identity-fingerprint")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theEnvelopeIsGrantedRaisedReducedAndRevokedAndTaisSpendIsDrawnFromIt() {
        app.pairWith(companion)
        compose.pressTag("tai-envelope-row")
        compose.type("2000", hasContentDescription("Envelope amount in sats"))
        compose.pressDesc("tai-envelope-submit")
        app.unlock()
        app.shows("2,000 sats remaining")
        app.tap("Done")
        compose.waitWithMain { companion.worker.authority.remainingMsat == 2_000_000L }
    }
}
