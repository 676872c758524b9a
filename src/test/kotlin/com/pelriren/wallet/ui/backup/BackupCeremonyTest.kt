/*
 * Launches the app over a wallet on disk whose backup is still owed, so the root destination
 * starts at Backup. The test steps through the ceremony in the UI and reads BackupModel's state
 * between the steps. The twelve words must appear after "Show my words", vanish while a second
 * display exists or the activity is stopped, and come back when either ends. The window keeps
 * FLAG_SECURE while the grid shows. Confirming the backup moves the root to Shell and clears the
 * vow.
 */
package com.pelriren.wallet.ui.backup

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.RootDestination
import com.pelriren.wallet.WORDS
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

/** The backup ceremony a wallet still owes at launch: warnings, the secure word grid, its hiding, done → Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupCeremonyTest {
    /**
     * setVowed(true) is what makes the backup owed at launch, sending the root to Backup instead
     * of Home.
     */
    private val app = AppRule {
        walletOnDisk(it)
        runBlocking { Prefs(it.prefsStore).setVowed(true) }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun theOwedBackupShowsTheWordsOnlyWhileSafeThenGoesHome() {
        val model = Root.get(app.context).model
        // Re-read on every call; it gives "" whenever the model holds no words.
        val words = { model.backup.state.value.words.joinToString(" ") }
        compose.waitUntil(10_000) { compose.showsText("Show my words") }
        assertEquals(RootDestination.Backup, model.root.value)
        compose.onNodeWithText("No screenshots or photos", substring = true).assertExists()
        compose.onNodeWithText("Show my words").performClick()
        // waitForIdle inside the condition lets the fetch and recomposition finish before the
        // words are compared.
        compose.waitUntil(10_000) { compose.waitForIdle(); words() == WORDS }
        compose.onNodeWithTag(SEED_GRID_TAG).assertExists()
        // The infix and binds tighter than !=, so this tests the FLAG_SECURE bit in the window's
        // flags.
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // An added display counts as casting: the model drops its words, and the grid leaves the
        // tree.
        val display = ShadowDisplayManager.addDisplay("w400dp-h600dp")
        compose.waitUntil(5_000) { compose.showsText("Your screen is being cast") }
        assertEquals("", words())
        compose.onNodeWithTag(SEED_GRID_TAG).assertDoesNotExist()
        ShadowDisplayManager.removeDisplay(display)
        // Removing the display brings the words back with no new tap.
        compose.waitUntil(5_000) { compose.waitForIdle(); words() == WORDS }

        // CREATED takes the activity through onStop, which clears the words; going back to RESUMED
        // fetches them again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals("", words())
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { compose.waitForIdle(); words() == WORDS }

        // The checkbox sits below the grid, so it is scrolled into view before the click; Continue
        // then finishes the ceremony.
        compose.onNodeWithText("I wrote them down").performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.waitUntil(10_000) { compose.showsText("Receive") }
        assertEquals(RootDestination.Shell, model.root.value)
        assertFalse(model.vowStore.vowed)
    }
}
