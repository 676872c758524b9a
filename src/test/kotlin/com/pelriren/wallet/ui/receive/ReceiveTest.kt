/*
 * Tests the Receive screen of the running app in three classes, which share openReceive and the
 * door labels. ReceiveTest copies the unified BIP21 code and the on-chain address and checks that
 * they agree. It then makes a 5,000-sat request that a faucet-funded second wallet pays, and
 * checks the fee disclosure and that 4,500 sats land. ReceiveNotificationsTest checks when the
 * notification permission is asked: on opening Receive, or at launch when a distributor is stored.
 * ReceiveFeeCapTest stores a 499-sat cap before launch and expects the 500-sat fee to be refused.
 */
package com.pelriren.wallet.ui.receive

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppModel
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.faucet
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.showsText
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.wake.DataStoreWakeStore
import com.pelriren.wallet.wake.WakeState
import com.pelriren.stubs.DistributorStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Matched as exact text, including the down arrow (U+2193) and the two spaces.
 */
private const val RECEIVE_DOOR = "\u2193  Receive"
private const val REQUEST = "Receive over lightning — request an amount…"

/** Home's Receive door, once the wallet is open; returns the app's model. */
private fun AndroidComposeTestRule<*, MainActivity>.openReceive(): AppModel {
    val model = Root.get(activity).model
    waitWithMain(20_000) { model.engineState.value == EngineState.Ready }
    onNodeWithText(RECEIVE_DOOR).performClick()
    return model
}

/** Receive from Home: the unified code, the on-chain address, a request that another wallet pays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReceiveTest {
    private val app = AppRule { walletOnDisk(it) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Matches by substring and reads the semantics tree, so the text can be found even when it is
     * not the whole of a node.
     */
    private fun shown(text: String) = compose.waitWithMain(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for something to be on the clipboard, reads its first item and then clears it, so the
     * next call waits for a new copy instead of returning the old one.
     */
    private fun clip(): String {
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        compose.waitWithMain(5_000) { clipboard.primaryClip != null }
        return clipboard.primaryClip!!.getItemAt(0).text.toString().also { clipboard.clearPrimaryClip() }
    }

    @Test
    fun theCodeIsShownAndAPaidRequestLands() {
        val model = compose.openReceive()
        shown(CAPTION_UNIFIED.lines().first())
        compose.waitWithMain(10_000) { compose.onAllNodes(hasContentDescription("QR code for receiving payments")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("hekte").assertExists()
        compose.onNodeWithText("Copy").performScrollTo().performClick()
        val code = clip()
        // The code must be a bitcoin: URI with a tb1q address and a lightning parameter carrying
        // an lntbs1 invoice, which are test-network prefixes.
        assertTrue(code, Regex("bitcoin:tb1q[a-z0-9]+\\?lightning=lntbs1[a-z0-9]+").matches(code))

        compose.onNodeWithText("Receive on-chain instead…").performScrollTo().performClick()
        compose.onNodeWithText("Copy address").performScrollTo().performClick()
        val address = clip()
        // The address copied on its own must be the one inside the unified code.
        assertTrue(address, code.startsWith("bitcoin:$address?lightning="))
        compose.onNodeWithText(BACK_TO_CODE_LABEL).performScrollTo().performClick()

        compose.onNodeWithText(REQUEST).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("5000")
        compose.onNodeWithText(CREATE_INVOICE_LABEL).performScrollTo().performClick()
        // The request for 5,000 sats must disclose a 500-sat setup fee before it is shared.
        shown("Setup: this payment opens your channel — the provider keeps 500 sats.")
        compose.onNodeWithText("Share").performScrollTo().performClick()
        // Share starts a chooser. The invoice is read from the text of the intent wrapped inside
        // it.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val invoice = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!

        val other = otherWallet(app.context)
        // The other wallet funds itself with 50,000 sats from the faucet and syncs before it pays
        // the shared invoice.
        runBlocking {
            faucet(app.context, other.decodeBolt11(other.receiveBolt11(50_000, "").invoice).paymentHash, 50_000)
            other.sync()
            other.sendBolt11(invoice)
        }
        // 5,000 sent minus the 500-sat fee leaves 4,500 received.
        shown("received 4,500 sats")
        compose.onNodeWithText("The provider kept 500 sats for the lane — 5,000 sats were sent.").assertExists()
        compose.onNodeWithText(DONE_LABEL).performScrollTo().performClick()
        compose.waitWithMain(10_000) { model.shellScreen.value == ShellScreen.Home }
    }
}

/**
 * Receive asks for notifications as it opens; refused, it says what that costs, and Receive asks no
 * more. With a distributor registered the ask comes at launch instead, and Receive asks nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReceiveNotificationsTest {
    /**
     * The app rule reads the test's name while it sets up, so TestName must be the outermost rule
     * in the chain.
     */
    private val test = TestName()
    private val app = AppRule {
        walletOnDisk(it)
        if (test.methodName.startsWith("withRemoteWake")) runBlocking {
            DataStoreWakeStore(it.prefsStore).save(WakeState("ab".repeat(16), DistributorStandIn.PACKAGE))
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(test).around(app).around(compose)

    /** Receive opened from Home, its request line on screen (so its ask, if any, is made). */
    private fun receiveOnScreen() {
        compose.openReceive()
        compose.waitWithMain(10_000) { compose.showsText(REQUEST) }
    }

    @Test
    fun refusingTheAskShowsTheDeniedLine() {
        compose.openReceive()
        val activity = shadowOf(compose.activity)
        // Opening Receive must lead to a single POST_NOTIFICATIONS request.
        compose.waitWithMain(10_000) { activity.lastRequestedPermission != null }
        val ask = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        // Before the request is answered, the denied sentence must not show.
        assertFalse(compose.showsText(NOTIFICATIONS_DENIED_SENTENCE))
        // The user answers the system's prompt with "Don't allow".
        compose.runOnUiThread {
            // The result is delivered on the UI thread, just as the system would return it.
            compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitWithMain(10_000) { compose.showsText(NOTIFICATIONS_DENIED_SENTENCE) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        receiveOnScreen()
        // When Receive is reopened after a refusal, no new request is made; the last request is
        // still the same object.
        assertSame(ask, activity.lastRequestedPermission)
    }

    @Test
    fun withRemoteWakeTheAskComesAtLaunchAndReceiveAsksNothing() {
        // With a distributor stored, the request is made at launch, before Receive is ever opened.
        val activity = shadowOf(compose.activity)
        compose.waitWithMain(10_000) { activity.lastRequestedPermission != null }
        val ask = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        // Not yet answered, Receive still asks nothing.
        receiveOnScreen()
        assertSame(ask, activity.lastRequestedPermission)
    }
}

/** The fee cap stored from Settings refuses a request whose setup fee is above it. */
@RunWith(RobolectricTestRunner::class)
class ReceiveFeeCapTest {
    private val app = AppRule {
        walletOnDisk(it)
        // The 499-sat cap is stored before the activity starts, so the Receive model reads it from
        // the prefs store.
        runBlocking { Prefs(it.prefsStore).setMaxJitFeeSats(499) }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun aFeeAboveTheCapIsRefused() {
        val model = compose.openReceive()
        // The request door is tapped once the screen shows the lane's note and fee, so it no longer moves.
        compose.waitWithMain(20_000) { compose.showsText(FIRST_RECEIVE_SENTENCE) && compose.showsText("currently ~500 sats") }
        compose.onNodeWithText(REQUEST).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("5000")
        compose.onNodeWithText(CREATE_INVOICE_LABEL).performScrollTo().performClick()
        // The 500-sat fee is above the stored 499-sat cap, which gives the same refusal text as
        // the unit test.
        val refusal = "the provider wants 500 sats to open your lane — above your 499-sat cap (Settings → Spending)"
        compose.waitWithMain(20_000) { compose.onAllNodes(hasText(refusal)).fetchSemanticsNodes().isNotEmpty() }
        // A refused request leaves no quote.
        assertEquals(null, model.receive.quote.value)
    }
}
