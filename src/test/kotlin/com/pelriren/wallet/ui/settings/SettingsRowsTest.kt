/*
 * Checks three Settings rows, plus the onboarding route to the legal texts. The language test
 * makes Robolectric refuse activities nobody handles, so the first tap must show the failure
 * sentence. After a handler for the app-locale intent is registered, the same tap launches that
 * intent. The Tor test starts with Tor enabled in prefs and a refused outcome, then checks that
 * switching it off updates prefs and the status line. The legal tests open each document and step
 * back through the hub.
 */
package com.pelriren.wallet.ui.settings

import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.net.TorDoor
import com.pelriren.wallet.net.TorOutcome
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The language row, Tor and the legal texts, from Settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsRowsTest {
    private val app = AppRule {
        walletOnDisk(it, fundedSats = 40_000)
        // Tor is on in prefs before launch, so the refused outcome is already visible when
        // Settings opens.
        runBlocking { Prefs(it.prefsStore).setTorEnabled(true) }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * TorDoor's outcome is read statically, so it is reset after each test to keep a refusal from
     * reaching the next one.
     */
    @After
    fun forgetTor() = TorDoor.resetForTest()

    private fun openSettings() {
        compose.waitUntil(20_000) { compose.showsText("40,000") }
        compose.onNodeWithText("Settings").performClick()
        compose.waitUntil(5_000) { compose.showsText(UNIT_LABEL) }
    }

    /**
     * Back is pressed on the activity's own thread through the scenario.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun theLanguageRowOpensThePhonesLanguagePageForThisAppElseSaysItCouldnt() {
        openSettings()
        val phone = shadowOf(app.context as Application)
        // With checkActivities on, starting an intent no activity resolves fails, which triggers
        // the error sentence.
        phone.checkActivities(true)
        compose.onNodeWithText("Follows your phone").assertExists()
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.onNodeWithText("This phone couldn't open its language settings.").assertExists()

        val page = appLocaleSettingsIntent(app.context.packageName)
        // Registering a resolver for the exact app-locale intent lets the second tap actually
        // start it.
        shadowOf(app.context.packageManager).addResolveInfoForIntent(
            page,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppLocalePicker" } },
        )
        compose.onNodeWithText("Language").performClick()
        val opened = phone.nextStartedActivity
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, opened.action)
        // The intent targets this app's package as a package: URI.
        assertEquals("package:${app.context.packageName}", opened.dataString)
    }

    @Test
    fun torRefusedByTheCoreLeavesTheWalletOpenAndSaysSo() {
        openSettings()
        // The refusal is checked as the outcome before the switch is inspected.
        assertTrue(TorDoor.outcome.value is TorOutcome.Refused)
        compose.onNodeWithText(TOR_TOGGLE).performScrollTo()
        val tor = switchBeside(compose, TOR_TOGGLE)
        tor.assertIsOn()
        compose.onNodeWithText(TOR_REFUSED_LINE).assertExists()
        compose.onNodeWithText("tor: on (err:", substring = true).assertExists()

        // Switching off must persist false and remove the refused line.
        tor.performClick().assertIsOff()
        compose.waitWithMain(5_000) { !runBlocking { Prefs(app.context.prefsStore).torEnabled() } }
        compose.onNodeWithText(TOR_REFUSED_LINE).assertDoesNotExist()
        compose.onNodeWithText("tor: off").assertExists()
    }

    @Test
    fun theLegalHubOpensEachDocument() {
        openSettings()
        compose.onNodeWithText(LEGAL_ROW).performScrollTo().performClick()
        for ((row, text) in listOf("Terms of Use" to "1. This agreement", "Privacy Policy" to "1. What we never collect", "Risk Disclosure" to "This is beta software.")) {
            compose.onNodeWithText(row).performClick()
            compose.onNodeWithText(text, substring = true).assertExists()
            back()
            // Each back returns to the hub, which still lists Risk Disclosure.
            compose.onNodeWithText("Risk Disclosure").assertExists()
        }
        // One more back leaves the hub for Settings.
        back()
        compose.onNodeWithText(LEGAL_ROW).assertExists()
    }
}

/** The onboarding legal link reaches the same texts. */
@RunWith(RobolectricTestRunner::class)
class OnboardingLegalTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun theOnboardingLegalLinkOpensTheLegalTexts() {
        compose.onNodeWithText("Terms, risks and privacy").performClick()
        compose.onNodeWithText("Risk Disclosure").performClick()
        compose.onNodeWithText("This is beta software.", substring = true).assertExists()
        // The first back goes from the document to the hub. The second goes from the hub to
        // onboarding.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Risk Disclosure").assertExists()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Create a new wallet").assertExists()
    }
}
