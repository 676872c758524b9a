package com.pelriren.wallet

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [condition] while the main looper runs what is due and its clock moves on about as fast
 * as real time: Robolectric's paused main looper does neither by itself while a test waits. State
 * written outside composition is applied on each look too: Compose's process-wide applier waits on a
 * main-looper turn that an earlier test's looper reset may have dropped, and then never runs again.
 */
fun ComposeTestRule.waitWithMain(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The clock moves by the real time gone since the last look (10 ms at least), so a busy machine
    // doesn't slow the app's own timers against the wait.
    var last = System.nanoTime()
    waitUntil(timeoutMs) {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(maxOf(now - last, 10_000_000L)))
        last = now
        Snapshot.sendApplyNotifications()
        condition()
    }
}

/** Whether some node's text holds [text]. */
fun ComposeTestRule.showsText(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
