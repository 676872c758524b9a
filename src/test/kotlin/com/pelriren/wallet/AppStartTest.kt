/*
 * Starts MainActivity under Robolectric in three situations: no wallet on disk, a funded wallet
 * already on disk, and that wallet behind the app lock. Each class chains AppRule outside the
 * Compose rule, so a fresh process state and any wallet files exist before the activity launches,
 * and waits go through waitWithMain so the paused main looper moves on.
 */
package com.pelriren.wallet

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import com.pelriren.wallet.persist.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Intent extra the test adds to mimic a notification tap; with it set, the shell is expected to
 * return to Home.
 */
private const val TAP_GOES_HOME = "com.pelriren.wallet.notify.TAP_GOES_HOME"

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun firstLaunchShowsOnboarding() {
        compose.onNodeWithText("Create a new wallet").assertExists()
        compose.onNodeWithText("Restore a wallet").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class ReturningLaunchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(AppRule { walletOnDisk(it, fundedSats = 40_000) }).around(compose)

    @Test
    fun notificationTapGoesHome() {
        val model = Root.get(compose.activity).model
        // Leaves Home first, so that reaching Home afterwards can only come from the new intent.
        compose.runOnUiThread { model.openSettings() }
        compose.waitWithMain(5_000) { model.shellScreen.value is ShellScreen.Settings }
        compose.runOnUiThread {
            // What the system does when the note's tap reaches the running activity; the intent
            // stays filter-equal to the launch intent, by which the test's scenario knows its activity.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(compose.activity, Intent(compose.activity.intent).putExtra(TAP_GOES_HOME, true))
        }
        compose.waitWithMain(5_000) { model.shellScreen.value is ShellScreen.Home }
    }
}

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(
        AppRule {
            walletOnDisk(it, fundedSats = 12_345)
            // Written with runBlocking so the setting is on disk before the activity starts and
            // reads it.
            runBlocking { Prefs(it.prefsStore).setAppLockEnabled(true) }
            PhoneLock.set(it)
        },
    ).around(compose)

    @Test
    fun lockedAppOpensThroughThePhonesLock() {
        compose.onNodeWithText("pelriren is locked").assertExists()
        PhoneLock.answer(compose)
        // The wallet's 12,345 sats show only once the lock has opened; the substring match allows
        // surrounding text such as a unit.
        compose.waitWithMain(20_000) { compose.onAllNodes(hasText("12,345", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
