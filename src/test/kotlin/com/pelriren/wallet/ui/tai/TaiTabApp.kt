package com.pelriren.wallet.ui.tai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelriren.wallet.AppModel
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.newProcess
import com.pelriren.wallet.waitWithMain
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * MainActivity over a wallet on disk, on its Tai tab. Each [start] is the app's start in a new
 * process: what the last one held (Root and its scope, each preferences file's DataStore) is let go.
 */
class TaiTabApp(private val compose: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null
    val model: AppModel get() = Root.get(ApplicationProvider.getApplicationContext()).model

    fun start() {
        if (scenario != null) {
            // The user leaves the app a moment after the last tap, and what it was writing lands: the
            // main looper runs through that moment, as the app's sealed writes hop back to it.
            val left = System.nanoTime() + 500_000_000L
            compose.waitWithMain { System.nanoTime() >= left }
        }
        close()
        newProcess()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shows("tai", 30_000)
        compose.onNodeWithText("tai").performClick()
    }

    fun close() {
        scenario?.close()
        scenario = null
    }

    fun shows(text: String, millis: Long = 10_000) =
        until("\"$text\"", millis) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun until(what: String, millis: Long = 10_000, done: () -> Boolean) = try {
        compose.waitUntil(millis, done)
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no $what on\n" + compose.onRoot().printToString(Int.MAX_VALUE), e)
    }

    fun tap(text: String) {
        shows(text)
        compose.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }
        compose.waitForIdle()
    }

    /** The tai bond store the app holds, as a status refresh leaves the companion's declaration in it. */
    fun bond(): TaiCompanionLinkStore = field(model, "taiBond").get(model) as TaiCompanionLinkStore

    /** The companion client the app's chat talks through. */
    fun client(): TaiCompanionClient = field(model.taiChat, "client").get(model.taiChat) as TaiCompanionClient

    /** Answers the system file picker the app opened with [file]; returns the file name the app suggested. */
    fun answerDocumentPicker(file: File): String? {
        var title: String? = null
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val asked = shadow.nextStartedActivityForResult
            title = asked.intent.getStringExtra(Intent.EXTRA_TITLE)
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
        return title
    }

    /** The user answers the phone's lock prompt. */
    fun unlock() {
        // The prompt shows after a delay on the main looper's clock.
        until("lock prompt", 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowBiometricPrompt.getCurrentPrompt() != null
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
    }

    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
}
