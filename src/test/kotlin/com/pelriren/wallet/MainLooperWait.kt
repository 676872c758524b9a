package com.pelriren.wallet

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [condition] while the main looper runs what is due and its clock moves on about as fast
 * as real time: Robolectric's paused main looper does neither by itself while a test waits.
 */
fun ComposeTestRule.waitWithMain(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }

/** Whether some node's text holds [text]. */
fun ComposeTestRule.showsText(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
