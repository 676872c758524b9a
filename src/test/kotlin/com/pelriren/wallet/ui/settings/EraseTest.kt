/*
 * Covers replacing the wallet from Settings. openErase waits for the funded home screen, opens the
 * replace row and returns the screen's EraseModel, so tests can drive it directly as well as
 * through the UI. One test meets every gate — vow toggle, typed word, phone's lock — and then
 * checks the vault, wallet folder and opt-in store are gone. The other shows each gate holding and
 * that a failed lock changes nothing.
 */
package com.pelriren.wallet.ui.settings

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.Root
import com.pelriren.wallet.RootDestination
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.persist.KeystoreSeedVault
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.ui.tai.DataStoreTaiOptInStore
import com.pelriren.wallet.walletDirName
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Replacing the wallet: the vow, the typed word and the phone's lock, then the whole teardown. */
@RunWith(RobolectricTestRunner::class)
class EraseTest {
    private val app = AppRule {
        walletOnDisk(it, fundedSats = 40_000)
        // The opt-in is set true here so the teardown can be seen resetting it to false.
        runBlocking { DataStoreTaiOptInStore(it.prefsStore).set(true) }
        PhoneLock.set(it)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    private val model get() = Root.get(app.context).model
    private val walletDir get() = app.context.filesDir.resolve(walletDirName(NETWORK))

    private fun openErase(): EraseModel {
        compose.waitUntil(20_000) { compose.showsText("40,000") }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText(REPLACE_WALLET_ROW).performScrollTo().performClick()
        // The erase model lives on the Settings screen state, so it must be read while Settings is
        // showing.
        return (model.shellScreen.value as ShellScreen.Settings).erase
    }

    @Test
    fun replacingTheWalletTearsItAllDownAndReturnsToOnboarding() {
        openErase()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("erase")
        compose.onNodeWithText(ERASE_BUTTON_LABEL).performScrollTo().performClick()
        PhoneLock.answer(compose)

        compose.waitUntil(20_000) { compose.showsText("Create a new wallet") }
        assertEquals(RootDestination.Onboarding, model.root.value)
        // After teardown the keystore vault, the network's wallet folder and the opt-in must all
        // be cleared.
        assertFalse(KeystoreSeedVault(app.context, NETWORK).vaulted())
        assertFalse(walletDir.exists())
        assertFalse(runBlocking { DataStoreTaiOptInStore(app.context.prefsStore).enabled.first() })
    }

    @Test
    fun theEraseGateHoldsUntilVowWordAndThePhonesLockAllAgree() {
        val erase = openErase()
        // Calling erase before the vow and word are set must only record ERASE_REFUSAL.
        runBlocking { erase.erase() }
        assertEquals(ERASE_REFUSAL, erase.state.value.error)
        compose.onNodeWithText(ERASE_REFUSAL).assertExists()

        compose.onNode(isToggleable()).performScrollTo().performClick()
        // A near-miss word such as "erased" keeps the button disabled.
        compose.onNode(hasSetTextAction()).performTextInput("erased")
        compose.onNodeWithText(ERASE_BUTTON_LABEL).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The word matches with surrounding spaces and a capital letter.
        compose.onNode(hasSetTextAction()).performTextInput(" Erase ")
        compose.onNodeWithText(ERASE_BUTTON_LABEL).performScrollTo().assertIsEnabled().performClick()
        // Refusing the lock must stop the teardown.
        PhoneLock.answer(compose, ok = false)

        compose.waitWithMain(5_000) { erase.state.value.error != null }
        assertTrue(erase.state.value.error!!.startsWith("couldn't verify it's you"))
        // The phase stays Armed, and the vault, wallet folder, engine and Settings screen all
        // remain as they were.
        assertEquals(ErasePhase.Armed, erase.state.value.phase)
        assertTrue(KeystoreSeedVault(app.context, NETWORK).vaulted() && walletDir.exists())
        assertEquals(EngineState.Ready, model.engineState.value)
        assertTrue(model.shellScreen.value is ShellScreen.Settings)
    }
}
