package com.pelriren.wallet.ui.contacts

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.persist.sealedSidecarFile
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import com.pelriren.wallet.waitWithMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Connections: a sent payment listed under the code it went to, named, the name sealed on disk. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConnectionsTest {
    private val app = AppRule { walletOnDisk(it, fundedSats = 50_000) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun aPaymentIsGroupedByItsCodeAndTheCodeKeepsANickname() {
        val model = Root.get(app.context).model
        // The engine must also reach Ready; the shown balance alone is not waited on as enough for
        // a send.
        compose.waitUntil(20_000) { compose.showsText("50,000 sats") && model.engineState.value == EngineState.Ready }
        // otherWallet opens in its own other-wallet folder; only its on-chain address is used, as
        // the destination.
        val address = runBlocking { otherWallet(app.context).onchainAddress() }
        // openSend, onPasteChanged and review run in this order; review leads to the Confirm
        // screen awaited next.
        compose.runOnUiThread { model.openSend(); model.send.onPasteChanged(address); model.send.review() }
        compose.waitWithMain(10_000) { model.shellScreen.value is ShellScreen.Confirm }
        val confirm = (model.shellScreen.value as ShellScreen.Confirm).model
        // "10000" is the amount typed into the confirm model; confirm is only called once
        // canConfirm is true.
        compose.runOnUiThread { confirm.onAmountChanged("10000") }
        compose.waitWithMain(10_000) { confirm.canConfirm() }
        compose.runOnUiThread { confirm.confirm() }
        // Waits up to 40 seconds for the shell to come back to Home after the send.
        compose.waitWithMain(40_000) { model.shellScreen.value == ShellScreen.Home }

        compose.onNodeWithText("Settings").performClick()
        // Matches only a node that has both the text and a click action, then scrolls it into
        // view.
        compose.onNode(hasText("Connections") and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.showsText("last paid") }
        compose.onNodeWithText("last paid", substring = true).performClick()
        compose.onNodeWithText("Name this connection…").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Mira")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { compose.showsText("Rename…") }
        compose.onNodeWithText("Mira").assertExists()
        // The sidecar keys the name by the destination address.
        assertEquals("Mira", runBlocking { model.sidecar.displayName(address) })
        val sealed = sealedSidecarFile(app.context.filesDir, NETWORK).readBytes()
        // ISO-8859-1 maps every byte to one char, so this searches the raw sealed bytes for the
        // plaintext name.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("Mira"))

        compose.onNodeWithText("sent").performClick()
        // With the code now named, the receipt lists it under "Receiving code" and keeps a "To"
        // row.
        compose.waitUntil(10_000) { model.shellScreen.value is ShellScreen.Detail && compose.showsText("Receiving code") }
        compose.onNodeWithText("To").assertExists()
    }
}
