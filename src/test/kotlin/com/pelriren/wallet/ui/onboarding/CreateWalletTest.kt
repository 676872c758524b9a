/*
 * Walks the real app through creating a wallet from an empty state. The flow opens the risk
 * disclosure and backs out, then taps create and waits for the backup step. It checks that 12
 * words were stored in the keystore vault for NETWORK and that the engine reaches Ready. The
 * backup screen must show exactly the stored words. Confirming them leads to the shell with Send
 * and Receive.
 */
package com.pelriren.wallet.ui.onboarding

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.Root
import com.pelriren.wallet.RootDestination
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.persist.KeystoreSeedVault
import com.pelriren.wallet.ui.backup.SEED_GRID_TAG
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

/** Onboarding's create: words made and vaulted, the engine opened, the backup ceremony, then Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateWalletTest {
    private val app = AppRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun aNewWalletIsMadeBackedUpAndOpensHome() {
        val model = Root.get(app.context).model
        // Opens the terms page and then the risk disclosure from it. The wait ends when the
        // "Risks" page has replaced the link text.
        compose.onNodeWithText("Terms, risks and privacy").performClick()
        compose.onNodeWithText("Risk Disclosure").performClick()
        compose.waitUntil(5_000) { compose.showsText("Risks") && !compose.showsText("Risk Disclosure") }
        // Two back presses undo the two pages just opened and return to the onboarding start. Each
        // press waits for idle first.
        repeat(2) {
            compose.waitForIdle()
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        compose.onNodeWithText("Create a new wallet").performClick()
        // Up to 30 seconds are allowed, because words are made, stored and the engine opened
        // before the backup prompt appears.
        compose.waitUntil(30_000) { compose.showsText("Show my words") }
        assertEquals(RootDestination.Backup, model.root.value)
        // Reads the vault directly, so the count check is against what was actually stored and not
        // against what the screen shows.
        val vaulted = runBlocking { KeystoreSeedVault(app.context, NETWORK).load() }!!
        assertEquals(12, vaulted.words.split(" ").size)
        // The engine must reach Ready before the backup step goes on.
        compose.waitWithMain(30_000) { model.engineState.value == EngineState.Ready }

        compose.onNodeWithText("Show my words").performClick()
        compose.waitWithMain(10_000) { model.backup.state.value.words.isNotEmpty() }
        // The words on screen must equal the stored phrase, word for word and in order.
        assertEquals(vaulted.words, model.backup.state.value.words.joinToString(" "))
        compose.onNodeWithTag(SEED_GRID_TAG).assertExists()
        // The confirm control may lie below the seed grid, so it is scrolled into view before the
        // tap.
        compose.onNodeWithText("I wrote them down").performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()

        compose.waitUntil(10_000) { compose.showsText("Receive") }
        assertEquals(RootDestination.Shell, model.root.value)
        // After a create, vowStore.vowed is still false.
        assertFalse(model.vowStore.vowed)
        compose.onNodeWithText("Send", substring = true).assertExists()
    }
}
