package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.networkDir
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.ui.tai.wallet.WalletNote
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What tai answers from this phone's wallet, the AI ledger, and a deeper answer tai hires for, from the Tai tab. */
@RunWith(RobolectricTestRunner::class)
class TaiWalletTabTest {
    private val compose = createEmptyComposeRule()
    /**
     * Every test gets a wallet funded with 500,000 sats and 20,000 on lightning, and a phone lock,
     * so any unlock prompt can be confirmed.
     */
    private val rule = AppRule { walletOnDisk(it, fundedSats = 500_000, lightningSats = 20_000); PhoneLock.set(it) }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)
    /**
     * Lazy, so the companion is built only after the rule has set up the context whose network
     * directory it shares.
     */
    private val companion by lazy { StandInCompanion(networkDir = networkDir(rule.context)) }

    @After fun close() {
        app.close()
        companion.close()
    }

    /**
     * Types into the focused input and presses Send, the same way for every chat question below.
     */
    private fun ask(question: String) {
        compose.type(question)
        compose.press(hasText("Send"))
    }

    @Test
    fun withTheWalletLaneOnABalanceQuestionIsAnsweredFromThisPhonesLedger() {
        app.pairWith(companion, compose)
        compose.pressDesc("Let tai answer from your wallet")
        app.unlock()
        // The lane switches on asynchronously after the unlock, so Start chatting is not pressed
        // until it reports enabled.
        compose.waitWithMain { app.model.walletLane.enabled.value }
        app.tap("Start chatting")
        ask("what is my balance")
        // 519,500 is the 500,000 funded sats plus 19,500 on lightning, the lightning figure the
        // worker tab's payout test also counts from, so the answer must come from this phone's
        // ledger.
        compose.seen("Your balance is 519,500 sats.")
        compose.seen(WalletNote.ANSWERED_CAPTION, substring = true)
    }

    @Test
    fun notNowOnTheWalletCardSendsTheMessageAndHoldsForTheSession() {
        app.pairWith(companion, compose)
        app.tap("Start chatting")
        ask("lightning channels route small payments")
        compose.press(hasText("Not now"))
        compose.seen("payments small route channels lightning")
        ask("what fees did I pay")
        compose.seen("pay I did fees what")
        // No "Answer once" offer appears on the second question, so the refusal held for the
        // session.
        assertTrue(compose.onAllNodes(hasText("Answer once")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theAiLedgerShowsWhatTaiEarnedPerPeriod() {
        companion.worker.earn(3_000)
        companion.worker.requestPayout()
        app.pairWith(companion, compose)
        compose.waitWithMain { companion.worker.paidOutSat == 3_000L }
        app.start()
        app.tap("Ledger")
        app.shows("AI earned you")
        compose.seen("3,000 sats")
        app.tap("Last month")
        // The 3,000 was earned in this run, so the Last month period must drop it, and the All
        // period must bring it back.
        compose.waitWithMain { compose.onAllNodes(hasText("3,000 sats")).fetchSemanticsNodes().isEmpty() }
        app.tap("All")
        compose.seen("3,000 sats")
    }

    @Test
    fun aDeeperAnswerTaiHiresForLandsInTheChat() {
        app.pairWith(companion, compose)
        compose.pressDesc("tai-hire-switch")
        app.unlock()
        compose.pressTag("tai-envelope-row")
        compose.type("2000", hasContentDescription("Envelope amount in sats"))
        compose.pressDesc("tai-envelope-submit")
        app.unlock()
        app.shows("envelope granted")
        compose.press(hasText("Done"))
        compose.press(hasText("Back"))
        ask("why is the sky blue")
        compose.seen("blue sky the is why")
        // Before the companion can hire, no "Dig deeper" offer is shown even with an envelope
        // granted.
        assertTrue(compose.onAllNodes(hasText("Dig deeper")).fetchSemanticsNodes().isEmpty())
        // The companion can hire from now on; the chat hears it when it is next opened.
        companion.worker.buyerConfigured = true
        compose.press(hasText("Companion"))
        compose.press(hasText("Back"))
        compose.press(hasText("Dig deeper"))
        compose.press(hasText("Let tai hire"))
        compose.seen("tai is hiring for your question", substring = true)
        // A hired answer reverses the question's characters rather than its words, so this text
        // can only come from the hire; it may take up to a minute.
        compose.waitWithMain(60_000) { compose.onAllNodes(hasText("eulb yks eht si yhw")).fetchSemanticsNodes().isNotEmpty() }
    }
}
