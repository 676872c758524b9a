/*
 * Covers the Confirm screen for both payment kinds. reviewFromHome takes any code from the
 * clipboard through Send, Paste and Review to Confirm once the engine is ready, and shown waits
 * for a text fragment. The invoice test checks that nothing is paid until the phone's lock is
 * answered, and that the typed note is saved against the payment hash. The on-chain test checks
 * that an amount over the balance disables Confirm. It also checks that a custom fee is capped
 * before the transaction is broadcast.
 */
package com.pelriren.wallet.ui.send

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.PaymentStatus
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The engine must be Ready before pasting, and the clipboard must be set before Paste is tapped,
 * because Paste reads it at that moment.
 */
private fun AndroidComposeTestRule<*, MainActivity>.reviewFromHome(app: AppRule, code: String) {
    val model = Root.get(app.context).model
    waitWithMain(20_000) { model.engineState.value == EngineState.Ready }
    app.context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", code))
    onNodeWithText("\u2191  Send").performClick()
    onNodeWithText("Paste").performClick()
    onNodeWithText("Review").performClick()
    waitWithMain(10_000) { model.shellScreen.value is ShellScreen.Confirm }
}

/**
 * Matches by substring, so a sentence can be found inside a longer line.
 */
private fun AndroidComposeTestRule<*, MainActivity>.shown(text: String) =
    waitWithMain(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** An invoice paid from Confirm, behind the phone's lock when "ask before sending" is on. */
@RunWith(RobolectricTestRunner::class)
class ConfirmInvoiceTest {
    private val app = AppRule {
        walletOnDisk(it, lightningSats = 20_000)
        PhoneLock.set(it)
        runBlocking { Prefs(it.prefsStore).setRequireAuthToSend(true) }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun anInvoiceIsPaidAfterThePhonesLockAndHomeFollows() {
        val other = otherWallet(app.context)
        // The payment hash from the decoded invoice is the key used to find this payment in the
        // receiver's history.
        val invoice = runBlocking { other.receiveBolt11(2_000, "tea").invoice }
        val key = runBlocking { other.decodeBolt11(invoice).paymentHash }
        compose.reviewFromHome(app, invoice)
        compose.shown("2,000 sats")
        compose.shown("Available on lightning: 19,500 sats")
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("for the tea")
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        // Confirm with ask-before-sending on raises a biometric prompt. The receiver must still
        // show Pending while that prompt is open.
        compose.waitWithMain(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals(PaymentStatus.Pending, runBlocking { other.paymentHistory() }.single { it.key == key }.status)
        PhoneLock.answer(compose)
        compose.shown("Sent")
        val model = Root.get(app.context).model
        compose.waitWithMain(10_000) { model.shellScreen.value == ShellScreen.Home }
        assertEquals(PaymentStatus.Succeeded, runBlocking { other.paymentHistory() }.single { it.key == key }.status)
        // The note typed on Confirm is stored locally under the payment hash.
        assertEquals("for the tea", runBlocking { model.sidecar.localNote(key) })
    }
}

/** An on-chain send: over the balance it is refused; with a custom fee (capped at 500 sat/vB) it is broadcast. */
@RunWith(RobolectricTestRunner::class)
class ConfirmOnchainTest {
    private val app = AppRule { walletOnDisk(it, fundedSats = 200_000) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun overTheBalanceIsRefusedAndACustomFeeSendIsBroadcast() {
        val other = otherWallet(app.context)
        compose.reviewFromHome(app, runBlocking { other.onchainAddress() })
        compose.shown("Available on-chain: 200,000 sats")
        val amount = compose.onAllNodes(hasSetTextAction())[0]
        amount.performScrollTo().performTextInput("300000")
        // 300,000 sats against a 200,000 balance shows the over-balance sentence and disables
        // Confirm.
        compose.shown(ConfirmModel.onchainOverBalanceSentence(200_000))
        compose.onNodeWithText("Confirm").performScrollTo().assertIsNotEnabled()

        amount.performTextClearance()
        amount.performTextInput("50000")
        compose.onNodeWithText("Custom").performScrollTo().performClick()
        // The second text field appears only after Custom is picked.
        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("750")
        // A typed 750 sat/vB is held to 500. The estimate of 82,500 sats is 165 vB at 500.
        compose.shown("Network fee about 82,500 sats (500 sat/vB)")
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        compose.shown("Broadcast to the network")
        val model = Root.get(app.context).model
        compose.waitWithMain(10_000) { model.shellScreen.value == ShellScreen.Home }
        // The recipient gets exactly the 50,000 sats typed.
        assertEquals(50_000L, runBlocking { other.balances()!!.onchainSats })
        // The fee actually charged is 500 × 141 = 70,500 sats, leaving 200,000 − 50,000 − 70,500 =
        // 79,500. That is less than the 82,500 estimate.
        assertEquals(200_000L - 50_000 - 500 * (11 + 68 + 62), runBlocking { model.engine.balances()!!.onchainSats })
    }
}
