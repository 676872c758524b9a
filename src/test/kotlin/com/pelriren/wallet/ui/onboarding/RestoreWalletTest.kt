/*
 * Restores a wallet through the real onboarding UI from a messy numbered paste plus a passphrase.
 * The flow pastes the words, checks the live word count, enables the passphrase field and submits.
 * It then checks that the root moves to SeedWelcome and that the vault holds the cleaned words and
 * the exact passphrase. Continue leads to the shell.
 */
package com.pelriren.wallet.ui.onboarding

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.Root
import com.pelriren.wallet.RootDestination
import com.pelriren.wallet.WORDS
import com.pelriren.wallet.persist.KeystoreSeedVault
import com.pelriren.wallet.showsText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Onboarding's restore from pasted words with a passphrase, then the seed-welcome look, then Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RestoreWalletTest {
    private val app = AppRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun pastedWordsWithAPassphraseRestoreAndTheLookFollows() {
        val model = Root.get(app.context).model
        compose.onNodeWithText("Restore a wallet").performClick()
        // Builds the paste as numbered, upper-case lines ("1. WORD"), so restore must strip the
        // numbers and lower the case to match WORDS.
        val pasted = WORDS.split(" ").mapIndexed { i, w -> "${i + 1}. ${w.uppercase()}" }.joinToString("\n")
        // The first text field takes the words. The count "12 words" confirms that they were
        // parsed.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(pasted)
        compose.onNodeWithText("12 words").assertExists()
        compose.onNodeWithText("My words have a passphrase").performClick()
        // The second text field appears only after the passphrase toggle, and it may be below the
        // fold.
        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("tide pool")
        compose.onNodeWithText("Restore").performClick()

        // Either heading is accepted, since the welcome look changes with whether the words have
        // any history.
        compose.waitUntil(30_000) { compose.showsText("A quiet history") || compose.showsText("Your words have a past") }
        assertEquals(RootDestination.SeedWelcome, model.root.value)
        val vaulted = runBlocking { KeystoreSeedVault(app.context, NETWORK).load() }!!
        // The vault stores the normalized phrase, equal to WORDS, and keeps the passphrase as
        // typed.
        assertEquals(WORDS, vaulted.words)
        assertEquals("tide pool", vaulted.passphrase)
        // Exactly four "nothing on this path" lines must be shown.
        compose.onAllNodesWithText("nothing on this path").fetchSemanticsNodes().let { assertEquals(4, it.size) }

        compose.onNodeWithText("Continue").performClick()
        compose.waitUntil(10_000) { compose.showsText("Receive") }
        assertEquals(RootDestination.Shell, model.root.value)
    }
}
