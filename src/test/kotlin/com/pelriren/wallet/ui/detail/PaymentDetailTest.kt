package com.pelriren.wallet.ui.detail

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.walletDirName
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import com.pelriren.wallet.waitWithMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A receipt opened from a Home row: its lines, its identifiers, a local note; and forgetting a failed payment. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaymentDetailTest {
    /**
     * A 64-character key, so the row can be found in the history afterwards.
     */
    private val failedKey = "0f".repeat(32)
    /**
     * The ledger row is appended before the activity starts, so the first load of the history
     * already includes it.
     */
    private val app = AppRule {
        walletOnDisk(it, fundedSats = 50_000)
        // A send the core recorded as failed, in the core stand-in's ledger.
        it.filesDir.resolve(walletDirName(NETWORK)).resolve("payments.txt")
            .appendText("$failedKey\t0\tfailed\t7000000\tbolt11\t${System.currentTimeMillis() / 1000}\t\t\t-1\t\t-1\t-1\t-1\t0\n")
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun aHomeRowOpensItsReceiptKeepsANoteAndAFailedOneCanBeForgotten() {
        val model = Root.get(app.context).model
        // Both Home rows must be shown: the failed send and the funding receipt.
        compose.waitUntil(20_000) { compose.showsText("failed to send") && compose.showsText("+50,000") }
        compose.onNodeWithText("received").performClick()
        compose.waitUntil(10_000) { compose.showsText("Transaction id") && compose.showsText("Confirmed in block") }
        val detail = (model.shellScreen.value as ShellScreen.Detail).model
        compose.onNodeWithText("On-chain").assertExists()
        compose.onNodeWithText("Status").assertExists()
        compose.onNodeWithText("When").assertExists()
        compose.onNodeWithText("Confirmations").assertExists()
        val txid = detail.payment.value.txid!!
        // Only the txid's first four characters are looked for, as a substring.
        compose.onNodeWithText(txid.take(4), substring = true).assertExists()

        compose.onNodeWithText("Add a note…").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("rent September")
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(5_000) { compose.showsText("Edit note…") && compose.showsText("rent September") }
        // The note is stored in the sidecar under the payment's key.
        assertEquals("rent September", runBlocking { model.sidecar.localNote(detail.payment.value.key) })

        compose.waitForIdle()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back from the receipt must land on Home before the failed row is tapped.
        compose.waitWithMain(5_000) { model.shellScreen.value == ShellScreen.Home }
        compose.onNodeWithText("failed to send").performClick()
        compose.waitUntil(10_000) { compose.showsText("Forget this failed payment") }
        compose.onNodeWithText("reason not recorded for this payment").assertExists()
        // The only toggleable node on screen is checked before the forget button is pressed.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Forget this failed payment").performClick()
        compose.waitWithMain(10_000) { model.shellScreen.value == ShellScreen.Home }
        compose.waitUntil(10_000) { !compose.showsText("failed to send") }
        // Once forgotten, the key is gone from the Home history model as well as from the screen.
        assertTrue(model.home.history.value.none { it.key == failedKey })
    }
}
