package com.pelriren.wallet.ui.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.RealWalletEngine
import com.pelriren.wallet.faucet
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import com.pelriren.wallet.waitWithMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home of a funded wallet: balance, fiat line, doors, activity, and a payment that lands while it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTest {
    private val app = AppRule {
        walletOnDisk(it, fundedSats = 50_000)
        StandInServers.start()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Waits for idle first, so the back press reaches the screen that is actually showing.
     */
    private fun back() {
        compose.waitForIdle()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** Gives [wallet] Lightning funds by paying its own invoice from the stand-in's faucet. */
    private fun fundOverLightning(wallet: RealWalletEngine, sats: Long) = runBlocking {
        // The invoice is made on the same wallet that is funded, so the faucet pays its payment
        // hash and the sats land in that wallet. The sync afterwards lets the wallet see the funds
        // before it sends.
        val invoice = wallet.receiveBolt11(sats, "").invoice
        faucet(app.context, wallet.decodeBolt11(invoice).paymentHash, sats)
        wallet.sync()
    }

    @Test
    fun homeShowsTheMoneyAndFollowsAPaymentThatLands() {
        val model = Root.get(app.context).model
        compose.waitUntil(20_000) { compose.showsText("50,000 sats") }
        compose.waitUntil(10_000) { compose.showsText("≈ 48.50 USD") }
        compose.onNodeWithText("0 on lightning · 50,000 on bitcoin").assertExists()
        compose.onNodeWithText("received").assertExists()
        compose.onNodeWithText("+50,000", substring = true).assertExists()
        compose.onNodeWithText("onchain · ", substring = true).assertExists()

        compose.onNodeWithText("Receive", substring = true).performClick()
        // waitWithMain polls the model's screen state rather than the UI, which confirms that the
        // navigation happened.
        compose.waitWithMain(5_000) { model.shellScreen.value == ShellScreen.Receive }
        back()
        compose.waitUntil(5_000) { compose.showsText("Send") }
        compose.onNodeWithText("Send", substring = true).performClick()
        compose.waitWithMain(5_000) { model.shellScreen.value == ShellScreen.Send }
        back()
        compose.waitWithMain(5_000) { model.shellScreen.value == ShellScreen.Home }

        val other = otherWallet(app.context)
        fundOverLightning(other, 20_000)
        // This wallet's engine makes the invoice, and the other wallet pays it, so the payment
        // arrives while Home is showing.
        val invoice = runBlocking { model.engine.receiveBolt11(5_000, "").invoice }
        val hash = runBlocking { other.decodeBolt11(invoice).paymentHash }
        runBlocking { other.sendBolt11(invoice) }
        // Waits until Home records this payment's hash as the last one received.
        compose.waitWithMain(15_000) { model.home.lastReceivedKey.value == hash }
        // The credited amount is read back in sats, not assumed to be 5,000, since the Receive
        // test shows that a setup fee can be kept from a payment.
        val landed = model.home.lastReceivedMsat.value / 1000
        compose.waitUntil(10_000) { compose.showsText("received ${"%,d".format(landed)} sats") }
        // The new balance must be the 50,000 on-chain sats plus exactly what landed.
        compose.waitUntil(10_000) { compose.showsText("${"%,d".format(50_000 + landed)} sats") }
        // The history holds two entries: the original on-chain receipt and this Lightning payment.
        assertEquals(2, model.home.history.value.size)
    }
}
