/*
 * Drives a whole restore through the UI. The setup funds the BIP44 path of WORDS before the
 * activity starts; the RuleChain puts the app rule outside the compose rule, so that funding is in
 * place first. The test then types WORDS into the restore screen and checks that the SeedWelcome
 * page lists the funded path with its one transaction, and the remaining paths as empty. It then
 * sweeps the coins in behind the phone's lock and waits for the Shell to show the swept amount.
 */
package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.Root
import com.pelriren.wallet.RootDestination
import com.pelriren.wallet.WORDS
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.showsText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After a restore: the look at the words' standard paths and history, then the sweep of what it found. */
@RunWith(RobolectricTestRunner::class)
class SeedWelcomeTest {
    private val app = AppRule {
        // Purpose 44 is the path the test later expects under "Legacy (BIP44)". The 30,000 sats
        // funded here are the base for every figure asserted below.
        fundSeed(it, WORDS, "words", null, purpose = 44, sats = 30_000)
        // Turning on ask-before-sending means confirming the sweep raises the lock prompt that
        // PhoneLock.answer settles at the sweep step.
        runBlocking { Prefs(it.prefsStore).setRequireAuthToSend(true) }
        PhoneLock.set(it)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun aRestoredSeedsOldCoinsAreFoundAndSweptIn() {
        val model = Root.get(app.context).model
        compose.onNodeWithText("Restore a wallet").performClick()
        // The first text field on the restore screen takes the whole phrase in one input.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(WORDS)
        compose.onNodeWithText("Restore").performClick()

        // Discovery scans the chain, so the heading gets a long timeout before any path is
        // checked.
        compose.waitUntil(30_000) { compose.showsText("Your words have a past") }
        assertEquals(RootDestination.SeedWelcome, model.root.value)
        compose.onNodeWithText("Legacy (BIP44)").assertExists()
        compose.onNodeWithText("1 transactions · 1 addresses used").assertExists()
        compose.onNodeWithText("+30,000 sats").assertExists()
        // Only the BIP44 path was funded, so exactly three other paths must read as empty.
        compose.onAllNodesWithText("nothing on this path").fetchSemanticsNodes().let { assertEquals(3, it.size) }
        compose.onNodeWithText("Bring 30,000 sats into this wallet").performScrollTo().performClick()

        compose.waitUntil(10_000) { compose.showsText("confirm sweep") }
        // The quote is 30,000 − 252 = 29,748 sats. At 2 sat/vB, a 252-sat fee means a 126 vB
        // sweep.
        compose.onNodeWithText("29,748 sats").assertExists()
        compose.onNodeWithText("mining fee 252 sats · 2 sat/vB").assertExists()
        compose.onNodeWithText("confirm sweep").performScrollTo().performClick()
        PhoneLock.answer(compose)
        compose.waitUntil(10_000) { compose.showsText("sweep sent") }
        compose.onNodeWithText("done").performScrollTo().performClick()

        // Tapping done hands control from the SeedWelcome root to the Shell. The swept amount
        // appears only after the wallet syncs, hence the longer wait.
        compose.waitWithMain(10_000) { model.root.value == RootDestination.Shell }
        compose.waitUntil(30_000) { compose.showsText("29,748") }
    }
}
