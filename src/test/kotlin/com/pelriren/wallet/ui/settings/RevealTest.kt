/*
 * Covers showing the recovery phrase again from Settings, gated by the phone's lock. owed reads
 * the persisted vowed flag, which is set once the lock lets the reveal open and cleared when the
 * words are confirmed written down. The first test walks that cycle to its end. The second shows
 * that a refused lock or a phone without a lock opens nothing. It also shows that an opened reveal
 * is still owed after a restart, which brings the app back to the Backup root.
 */
package com.pelriren.wallet.ui.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.Root
import com.pelriren.wallet.RootDestination
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.WORDS
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.restartApp
import com.pelriren.wallet.ui.auth.AUTH_NO_LOCK_SENTENCE
import com.pelriren.wallet.ui.backup.SEED_GRID_TAG
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/** Seeing the recovery phrase again, behind the phone's own lock. */
@RunWith(RobolectricTestRunner::class)
class RevealTest {
    private val app = AppRule { walletOnDisk(it, fundedSats = 40_000); PhoneLock.set(it) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    private val model get() = Root.get(app.context).model
    /**
     * The flag is read from a fresh Prefs snapshot, so it reflects what was persisted, not screen
     * state.
     */
    private fun owed() = runBlocking { Prefs(app.context.prefsStore).snapshot().vowed }

    private fun askToSee() {
        compose.onNodeWithText(RECOVERY_ROW).performScrollTo().performClick()
    }

    private fun openSettings() {
        compose.waitUntil(20_000) { compose.showsText("40,000") }
        compose.onNodeWithText("Settings").performClick()
    }

    @Test
    fun theRecoveryPhraseShowsAgainOnceThePhonesLockSaysSo() {
        openSettings()
        askToSee()
        PhoneLock.answer(compose)
        compose.waitUntil(5_000) { compose.showsText("Show my words") }
        // Passing the lock makes the reveal owed before any word is shown.
        compose.waitWithMain(5_000) { owed() }
        compose.onNodeWithText("Show my words").performClick()
        val reveal = (model.shellScreen.value as ShellScreen.Settings).reveal
        compose.waitWithMain(10_000) { reveal.state.value.words.isNotEmpty() }
        // The revealed words, joined by single spaces, must equal WORDS exactly.
        assertEquals(WORDS, reveal.state.value.words.joinToString(" "))
        compose.onNodeWithTag(SEED_GRID_TAG).assertExists()
        compose.onNodeWithText("I wrote them down").performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText(RECOVERY_ROW).assertExists()
        // Confirming the words were written down clears the owed flag.
        compose.waitWithMain(5_000) { !owed() }
    }

    @Test
    fun theRevealGateOpensOnlyOnThePhonesWordAndAnOpenedRevealIsOwedAcrossARestart() {
        openSettings()
        askToSee()
        // A refused lock must leave neither the reveal nor the owed flag.
        PhoneLock.answer(compose, ok = false)
        compose.waitUntil(5_000) { compose.showsText("couldn't verify it's you") }
        assertFalse(compose.showsText("Show my words") || owed())

        // With no lock set, no biometric prompt may open, and the no-lock sentence shows instead.
        PhoneLock.set(app.context, locked = false)
        askToSee()
        compose.waitUntil(5_000) { compose.showsText(AUTH_NO_LOCK_SENTENCE) }
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
        assertFalse(compose.showsText("Show my words") || owed())

        PhoneLock.set(app.context)
        askToSee()
        PhoneLock.answer(compose)
        compose.waitUntil(5_000) { compose.showsText("Show my words") && owed() }
        // restartApp is closed by use. The owed reveal sends the restarted app straight to Backup.
        restartApp(compose).use {
            compose.waitUntil(10_000) { compose.showsText("Show my words") }
            assertEquals(RootDestination.Backup, model.root.value)
        }
    }
}
