/*
 * Drives BackupModel directly, with a lambda in place of the word source, to check when
 * state.words may be filled. Calls such as screenVisible, castStateChanged, screenHidden, leave
 * and confirmBackedUp are made one after another, and the state is read after each. A second model
 * holds its fetch on a CompletableDeferred to show that a hide during a fetch wins. The last test
 * checks readCastingNow against Robolectric's displays, and the enter and exit counting of
 * SecureFlagController on a fake window.
 */
package com.pelriren.wallet.ui.backup

import android.content.Context
import android.hardware.display.DisplayManager
import androidx.test.core.app.ApplicationProvider
import com.pelriren.wallet.WORDS
import com.pelriren.wallet.engine.RealWalletEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager

/** When the backup's words may be held, where they come from, and who owns the window's secure flag. */
@RunWith(RobolectricTestRunner::class)
class BackupHideRulesTest {
    @Test
    fun wordsAreHeldOnlyOnTheRevealWhileNothingCasts() = runBlocking {
        val vow = InMemoryBackupVowStore()
        val model = BackupModel(RealWalletEngine(), vow) { WORDS }
        // Owed and on screen, but still on the warnings, so no words are fetched yet.
        model.vowOwed()
        model.screenVisible()
        assertTrue(model.state.value.words.isEmpty())
        model.castStateChanged(true)
        // While casting, showWords moves the step to Reveal but leaves words empty; the end of
        // casting alone fills them.
        model.showWords()
        assertEquals(BackupStep.Reveal, model.state.value.step)
        assertTrue(model.state.value.words.isEmpty())
        model.castStateChanged(false)
        assertEquals(WORDS, model.state.value.words.joinToString(" "))
        model.screenHidden()
        assertTrue(model.state.value.words.isEmpty())
        model.screenVisible()
        // Becoming visible again fetches all 12 words with no new showWords.
        assertEquals(12, model.state.value.words.size)
        model.leave()
        // leave resets the state to BackupState() but keeps the vow owed; confirmBackedUp below
        // clears the vow and needsBackup.
        assertEquals(BackupState(), model.state.value)
        assertTrue(vow.vowed)
        model.showWords()
        model.confirmBackedUp()
        assertTrue(model.state.value.words.isEmpty())
        assertFalse(vow.vowed || model.needsBackup.value)
        // A hide while the words are being fetched keeps them away.
        val gate = CompletableDeferred<String>()
        val slow = BackupModel(RealWalletEngine()) { gate.await() }
        val fetch = launch { slow.showWords() }
        // yield lets the launched showWords start and suspend in gate.await() before the hide
        // arrives.
        yield()
        slow.screenHidden()
        gate.complete(WORDS)
        fetch.join()
        // The words delivered after the hide are dropped, not stored.
        assertTrue(slow.state.value.words.isEmpty())
    }

    @Test
    fun withNoEngineAndNoVaultTheRefusalShowsAndNoWords() = runBlocking {
        // Built with no word source, showWords stays on Warnings and sets an error instead of
        // words.
        val model = BackupModel(RealWalletEngine())
        model.showWords()
        assertEquals(BackupStep.Warnings, model.state.value.step)
        assertNotNull(model.state.value.error)
        assertTrue(model.state.value.words.isEmpty())
    }

    @Test
    fun onlyAnotherDisplayCountsAsCastingAndAFlagSetElsewhereIsLeftOn() {
        val displays = ApplicationProvider.getApplicationContext<Context>().getSystemService(DisplayManager::class.java)!!
        // Only the default display exists at first; one added display is enough for true.
        assertFalse(readCastingNow(displays))
        ShadowDisplayManager.addDisplay("w300dp-h300dp")
        assertTrue(readCastingNow(displays))

        val window = object : SecureWindow {
            override var secureFlagSet = false
            override fun setSecureFlag() { secureFlagSet = true }
            override fun clearSecureFlag() { secureFlagSet = false }
        }
        val controller = SecureFlagController(window)
        // Enters are counted: after two enters and one exit the flag stays set, and the second
        // exit clears it.
        controller.enter(); controller.enter(); controller.exit()
        assertTrue(window.secureFlagSet)
        controller.exit()
        assertFalse(window.secureFlagSet)
        // A flag already set before the controller's enter survives its exit.
        window.setSecureFlag()
        controller.enter(); controller.exit()
        assertTrue(window.secureFlagSet)
    }
}
