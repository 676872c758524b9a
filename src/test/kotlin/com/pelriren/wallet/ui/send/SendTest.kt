/*
 * Checks how Send turns each pasted code into a Confirm plan or a refusal. paste sets or clears
 * the clipboard and taps Paste, plus Review when there is a code. planned waits for Confirm's
 * kicker, reads the plan and presses back to Send, so every call starts from Send. refused waits
 * for the sentence and asserts the screen never left Send.
 */
package com.pelriren.wallet.ui.send

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Send from Home: each pasted code becomes a plan on Confirm, or a plain refusal. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val app = AppRule { walletOnDisk(it, lightningSats = 10_000) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    private val model get() = Root.get(app.context).model

    /**
     * With a null code there is nothing to review, so Review is not tapped.
     */
    private fun paste(code: String?) {
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        if (code == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("", code))
        compose.onNodeWithText("Paste").performClick()
        if (code != null) compose.onNodeWithText("Review").performClick()
    }

    /**
     * The kicker label shows the kind of plan Confirm reached. The plan is read from the screen
     * model, not from text.
     */
    private fun planned(code: String, kicker: String): SendPlan {
        paste(code)
        compose.waitWithMain(10_000) { compose.onAllNodes(hasText(kicker)).fetchSemanticsNodes().isNotEmpty() }
        val plan = (model.shellScreen.value as ShellScreen.Confirm).model.plan
        // Going back and waiting for Send means the next paste happens on Send, not on Confirm.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitWithMain(5_000) { model.shellScreen.value == ShellScreen.Send }
        return plan
    }

    private fun refused(code: String?, sentence: String) {
        paste(code)
        compose.waitWithMain(10_000) { compose.onAllNodes(hasText(sentence)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(ShellScreen.Send, model.shellScreen.value)
    }

    @Test
    fun eachCodeBecomesAPlanOrAPlainRefusal() {
        // The wallet's own offer must exist before the test, since one refusal pastes it.
        compose.waitWithMain(20_000) { model.engineState.value == EngineState.Ready && model.receive.offer.value != null }
        val other = otherWallet(app.context)
        val (invoice, offer, address) = runBlocking { Triple(other.receiveBolt11(2_000, "").invoice, other.bolt12Offer(""), other.onchainAddress()) }
        compose.onNodeWithText("\u2191  Send").performClick()

        assertEquals(SendPlan.Invoice(invoice), planned(invoice, "LIGHTNING INVOICE"))
        assertEquals(SendPlan.Offer(offer), planned(offer, "LIGHTNING OFFER"))
        assertEquals(SendPlan.Onchain(address, null), planned(address, "ON-CHAIN"))
        // 0.00012 BTC = 12,000 sats, carried into the on-chain plan.
        assertEquals(SendPlan.Onchain(address, 12_000), planned("bitcoin:$address?amount=0.00012", "ON-CHAIN"))

        refused("lnbits@pay.example", SendModel.lnAddressOwedSentence("lnbits@pay.example"))
        refused("lnurlw://pay.example/withdraw", SendModel.WITHDRAW_OWED_SENTENCE)
        refused(model.receive.offer.value!!, SendCopy.OWN_OFFER)
        refused("bc1qqpzry9x8gf2tvdw0s3jn54khce6mua7l", SendCopy.BARE_WRONG_NETWORK)
        refused("not a code", SendCopy.BARE_UNREADABLE)
        // An empty clipboard gets its own sentence rather than the unreadable-code one.
        refused(null, SendModel.CLIPBOARD_EMPTY_SENTENCE)
    }
}
