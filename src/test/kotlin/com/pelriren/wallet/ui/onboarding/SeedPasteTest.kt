/*
 * Tests the rules a restore rests on, without UI. normalizeSeedPaste strips numbering, punctuation
 * and odd spaces and lower-cases the words. seedWordCount counts the words, and seedCountValid
 * accepts only some counts. An OnboardingModel over a real engine, pointed at a network that
 * cannot be used, shows that a short phrase is ignored and that a refused restore deletes its data
 * folder.
 */
package com.pelriren.wallet.ui.onboarding

import com.pelriren.wallet.engine.RealWalletEngine
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules a restore rests on: how pasted words are cleaned and counted, and what a refused restore leaves. */
@RunWith(RobolectricTestRunner::class)
class SeedPasteTest {
    @Test
    fun pastedWordsAreCleanedAndCounted() {
        // The paste mixes no-break, figure and narrow no-break spaces, tabs and newlines. It also
        // uses numbering in the forms "1.", "(3)", "4)", "7 -" and "8.falcon", with a trailing
        // "comet." and a lone "12". All of these must reduce to twelve plain lower-case words.
        val raw = " 1. Maple\u00A0river,\n(3) CANYON 4)ember\u2007quartz\u202Flantern 7 - orchid  8.falcon velvet\ttimber harbor comet. 12 "
        assertEquals("maple river canyon ember quartz lantern orchid falcon velvet timber harbor comet", normalizeSeedPaste(raw))
        assertEquals(12, seedWordCount(raw))
        // A paste of only numbers and whitespace counts as zero words.
        assertEquals(0, seedWordCount(" 1. 2. \n "))
        assertTrue(seedCountValid(List(24) { "w" }.joinToString(" ")))
        // 24 words are valid. The neighbouring counts 11, 13 and 25 are not.
        for (n in listOf(11, 13, 25)) assertFalse(seedCountValid(List(n) { "w" }.joinToString(" ")))
    }

    @Test
    fun aWrongCountIsIgnoredAndARefusedRestoreWipesItsFolder() = runBlocking {
        val dir = Files.createTempDirectory("restore").toFile()
        val scope = CoroutineScope(coroutineContext + Job())
        // The temp folder is the wallet's data folder. "nowhere-net" makes the twelve-word restore
        // fail, so the cleanup path runs.
        val model = OnboardingModel(RealWalletEngine(), scope, dir.path, "nowhere-net")
        model.chooseRestore()
        // Three words are ignored outright, so the step never leaves Restore.
        model.restore("maple river canyon")
        assertEquals(OnboardingStep.Restore, model.step.value)
        // A stray file makes the check below prove that the whole folder is removed, not just what
        // the engine wrote.
        File(dir, "leftover").writeText("x")
        model.restore("maple river canyon ember quartz lantern orchid falcon velvet timber harbor comet")
        // Waits through Restoring and back to Restore. The error is only checked after the model
        // has returned.
        model.step.first { it == OnboardingStep.Restoring }
        model.step.first { it == OnboardingStep.Restore }
        assertNotNull(model.restoreError.value)
        assertFalse(dir.exists())
        // Ends the model's coroutines. They share runBlocking's dispatcher but have their own Job.
        scope.cancel()
    }
}
