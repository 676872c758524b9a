/*
 * Drives MainActivity under Robolectric over a wallet on disk that holds 40,000 sats and has a
 * phone lock set. It changes the Settings page by tapping, then checks the settings model and the
 * Prefs snapshot read back from the DataStore. After restartApp it checks that the page shows the
 * same choices. Toggles carry no label text of their own, so switchBeside picks the switch that
 * sits level with a given label.
 */
package com.pelriren.wallet.ui.settings

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.Root
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.restartApp
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The switch on the same row as [label]. */
internal fun switchBeside(compose: ComposeTestRule, label: String): SemanticsNodeInteraction {
    // Vertical centre in root coordinates: a node whose top is at 100 with a height of 40 gives
    // 120.
    fun SemanticsNode.midY() = positionInRoot.y + size.height / 2f
    val y = compose.onNodeWithText(label).fetchSemanticsNode().midY()
    // Picks the toggle whose centre lies nearest the label's centre. The same matcher is queried
    // again below, so the index holds only if the tree doesn't change in between. minBy throws
    // when no toggle is on screen.
    val i = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().withIndex().minBy { abs(it.value.midY() - y) }.index
    return compose.onAllNodes(isToggleable())[i]
}

/** Display and spending settings, kept in Prefs across starts. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * 40,000 sats shows as "40,000" in sats and as "0.0004" once the BTC unit is chosen, since
     * 40,000 / 100,000,000 = 0.0004.
     */
    private val app = AppRule { walletOnDisk(it, fundedSats = 40_000); PhoneLock.set(it) }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The app rule is outermost, so the wallet files and lock exist before the compose rule
     * launches the activity, and they are torn down after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun settings() = Root.get(app.context).model.settings
    /**
     * Blocks the test thread until the DataStore gives back its current snapshot.
     */
    private fun stored() = runBlocking { Prefs(app.context.prefsStore).snapshot() }
    private fun switch(label: String) = switchBeside(compose, label)

    /**
     * Waiting for the balance first makes sure the home screen is up before Settings is tapped.
     * Waiting for UNIT_LABEL then confirms the page opened.
     */
    private fun openSettings(amount: String) {
        compose.waitUntil(20_000) { compose.showsText(amount) }
        compose.onNodeWithText("Settings").performClick()
        compose.waitUntil(5_000) { compose.showsText(UNIT_LABEL) }
    }

    @Test
    fun displayAndSpendingSettingsAreKeptAcrossARestart() {
        openSettings("40,000")
        compose.onNodeWithText("EUR").performScrollTo().performClick()
        compose.onNodeWithText(UNIT_BTC).performScrollTo().performClick()
        // The page has a single text field, so hasSetTextAction finds it. The IME action that
        // follows commits the typed value.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("1500")
        compose.onNode(hasSetTextAction()).performImeAction()
        for (label in listOf(GROUPED_TOGGLE, ASK_SEND_TOGGLE, APP_LOCK_TOGGLE)) switch(label).performScrollTo().performClick().assertIsOn()
        // Built positionally, so the values must follow Prefs.Snapshot's parameter order.
        val chosen = Prefs.Snapshot(true, false, false, "EUR", true, true, true, 1500L)
        // A timeout is swallowed, so the assertEquals below reports the snapshot that was actually
        // stored rather than a bare timeout.
        runCatching { compose.waitWithMain(5_000) { stored() == chosen } }
        assertEquals(chosen, stored())

        restartApp(compose).use {
            // The app-lock toggle was turned on before the restart, so the app opens locked until
            // PhoneLock answers.
            compose.waitUntil(10_000) { compose.showsText("pelriren is locked") }
            PhoneLock.answer(compose)
            // The BTC unit chosen earlier makes the balance read "0.0004".
            openSettings("0.0004")
            compose.onNodeWithText("EUR").assertIsSelected()
            compose.onNodeWithText(UNIT_BTC).assertIsSelected()
            for (label in listOf(GROUPED_TOGGLE, ASK_SEND_TOGGLE, APP_LOCK_TOGGLE)) switch(label).assertIsOn()
            compose.onNode(hasSetTextAction()).assert(hasText("1500"))
        }
    }

    @Test
    fun theFeeCapKeepsOnlyWhatReadsAsACapAndItsWarningOutlivesARestart() {
        openSettings("40,000")
        compose.runOnUiThread {
            // Only "800" reads as a cap. The two rejected inputs leave the cap at 800, as the
            // check right after the block shows.
            assertEquals(SpendingCap.Outcome.Cap(800), settings().commitFeeCap("800"))
            assertTrue(settings().commitFeeCap("12abc") is SpendingCap.Outcome.Rejected)
            assertTrue(settings().commitFeeCap("12345678901234567") is SpendingCap.Outcome.Rejected)
            // Written after the cap. Once the wait below sees btcUnit stored, the cap is expected
            // to be stored too.
            settings().setBtcUnit(true)
        }
        assertEquals(800L, settings().state.value.maxJitFeeSats)
        compose.waitWithMain(5_000) { stored().btcUnit }
        assertEquals(800L, stored().maxJitFeeSats)

        restartApp(compose).use {
            openSettings("0.0004")
            // Waits for loaded, so the fields below come from the stored prefs and not from
            // defaults.
            compose.waitWithMain(5_000) { settings().state.value.loaded }
            settings().state.value.let {
                assertEquals(800L, it.maxJitFeeSats)
                // A cap restored at 800 carries the standing warning, flagged as a warning.
                assertEquals(SpendingCap.standingWarning(800), it.feeCapNote)
                assertTrue(it.feeCapNoteIsWarning && it.btcUnit)
            }
            compose.onNode(hasSetTextAction()).assert(hasText("800")).performTextClearance()
            // Entering 0 stores 0, and the page then shows the no-cap sentence, so zero reads as
            // no cap at all.
            compose.onNode(hasSetTextAction()).performTextInput("0")
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.waitWithMain(5_000) { stored().maxJitFeeSats == 0L }
            compose.onNodeWithText(SpendingCap.NO_CAP_SENTENCE).assertExists()
        }
    }
}
