package com.pelriren.wallet.net

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.ui.settings.UPDATE_CHECK_ROW
import com.pelriren.wallet.ui.settings.UPDATE_UNREACHABLE_LINE
import com.pelriren.wallet.ui.settings.UPDATE_UNVERIFIED_LINE
import com.pelriren.wallet.ui.settings.updateNotPublishedLine
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The outside servers' stand-ins as the app meets them: the receipt's fiat line, the update check, and both down. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OutsideServersTest {
    /**
     * Must sit outside app in the chain: methodName is only set once this rule has started.
     */
    private val name = TestName()
    private val app = AppRule {
        // Every test starts from the same funded wallet, so "50,000 sats" on Home marks a finished
        // start.
        walletOnDisk(it, fundedSats = 50_000)
        // The offline case meets the stand-in down from the app's first call.
        if (name.methodName.startsWith("offline")) StandInServers.stop() else StandInServers.start()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(name).around(app).around(compose)

    /**
     * Waits for the balance so the Settings tab is on screen, then waits until the update-check
     * row appears.
     */
    private fun openSettings() {
        compose.waitWithMain { compose.showsText("50,000 sats") }
        compose.onNodeWithText("Settings").performClick()
        compose.waitWithMain(5_000) { compose.showsText(UPDATE_CHECK_ROW) }
    }

    @Test
    fun aReceiptShowsTheFiatLine() {
        compose.waitWithMain { compose.showsText("≈ 48.50 USD") }
        compose.onNodeWithText("received").performClick()
        compose.waitWithMain(10_000) { compose.showsText("≈ 48.50 USD today") }
    }

    @Test
    fun theUpdateCheckSaysNotPublishedThenRefusesAManifestThatFailsTheSignature() {
        val manifest = File(StandInServers.updateDir, "update.json").apply { delete() }
        openSettings()
        compose.waitWithMain { compose.showsText(updateNotPublishedLine("0.1.2")) }
        manifest.parentFile.mkdirs()
        // A manifest with a 64-hex apk hash and a 128-hex signature that fails the check, so the
        // next tap shows the unverified line.
        manifest.writeText(
            """{"manifest":{"apk_sha256":"${"ab".repeat(32)}","apk_url":"https://lane.wallet.example/android/pelriren-9.apk",""" +
                """"min_supported_version_code":1,"signed_at":"2026-01-05T12:00:00Z","version_code":9,"version_name":"0.9.0"},""" +
                """"signature":"${"cd".repeat(64)}"}""",
        )
        // The finally block deletes the manifest even when the wait fails, so later tests over the
        // same update folder start without it.
        try {
            compose.onNodeWithText(UPDATE_CHECK_ROW).performScrollTo().performClick()
            compose.waitWithMain { compose.showsText(UPDATE_UNVERIFIED_LINE) }
        } finally {
            manifest.delete()
        }
    }

    @Test
    fun offlineHomeHasNoFiatLineAndSettingsSaysTheSiteCouldNotBeReached() {
        openSettings()
        compose.waitWithMain { compose.showsText(UPDATE_UNREACHABLE_LINE) }
        // Back from Settings returns to Home, where the balance line is awaited again.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitWithMain(5_000) { compose.showsText("50,000 sats") }
        // With the servers stopped from the first call, the rates never load, and no "≈" appears
        // anywhere.
        assertNull(Root.get(app.context).model.home.fiatRates.value)
        assertFalse(compose.showsText("≈"))
    }
}
