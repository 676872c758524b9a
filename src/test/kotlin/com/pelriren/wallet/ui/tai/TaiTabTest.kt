/*
 * Runs the Tai tab through MainActivity over a wallet on disk, with no companion paired. Each
 * reply is therefore NOT_CONNECTED_REPLY, except in the hosted-consent test. TaiTabApp.start
 * simulates a new process each time it is called. The tests check that turning tai on and off, the
 * hosted consent, remembered facts, pins, edits, deletes, the JSON export, erasing memory, the
 * route and model picks, and the conversation itself all carry over into the next start.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelriren.stubs.StandInCompanion
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.ui.tai.wire.keystoreSealKey
import com.pelriren.wallet.walletOnDisk
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tai tab's jobs, from MainActivity over a wallet on disk; each [TaiTabApp.start] is a new start of the app. */
@RunWith(RobolectricTestRunner::class)
class TaiTabTest {
    /**
     * No phone lock is set here, unlike the companion tests.
     */
    private val rule = AppRule { walletOnDisk(it) }
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)

    @After fun close() = app.close()

    /** Turns tai on and leaves the hosted set-up at its consent, for the chat. */
    private fun openChat() {
        app.tap("Turn on tai")
        // Declining the hosted set-up leaves the chat open with its message placeholder.
        app.tap(TaiConsentStrings.DECLINE)
        app.shows("Message tai…")
    }

    /** A new start, a turn remembered from the chat, and the Memory page showing it. */
    private fun memoryHoldingMiso() {
        app.start()
        openChat()
        say("my cat is called Miso")
        // Index 0 is the user's question. Facts are therefore remembered from the user's own
        // words.
        compose.onAllNodesWithText("Remember this")[0].performClick()
        app.tap("Memory")
        app.shows("my cat is called Miso")
    }

    private fun say(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        app.tap("Send")
        // Waiting for the reply ensures both turns are in the chat before the caller goes on.
        app.shows(TaiChatModel.NOT_CONNECTED_REPLY)
    }

    @Test
    fun taiTurnsOnAndOffAndStaysSoAcrossARestart() {
        app.start()
        openChat()
        // tai stays on after a restart, so the chat is shown at once.
        app.start()
        app.shows("Message tai…")
        app.tap("Memory")
        app.tap("Turn off tai")
        app.shows("tai is off")
        app.start()
        app.shows("Turn on tai")
    }

    @Test
    fun theHostedConsentIsRecordedWhenAccepted() {
        StandInCompanion(hosted = true).use { hosted ->
            StandInServers.start()
            StandInServers.route(TaiProvisioningDoor.DOOR_HOST, "/", hosted.handler)
            app.start()
            openChat()
            app.tap(TaiTurnOnStrings.TITLE)
            app.tap(TaiConsentStrings.ACCEPT)
            app.unlock()
            app.tap("It matches")
            app.shows("Paired — tai can answer now", 20_000)
            // Drops the consent held in memory, so after the next start isGiven can be true only
            // if it was read from disk.
            TaiConsent.forgetInProcess()
            app.start()
            app.until("hosted consent") { TaiConsent.isGiven(TaiConsentRoad.Hosted) }
            app.shows("Message tai…")
        }
    }

    @Test
    fun aFactIsRememberedFromATurnThenPinnedEditedAndDeleted() {
        runBlocking {
            // Seeds a sealed transcript before the app starts, in the directory the app reads and
            // under the same keystore key. The chat then restores these two turns.
            val store = SealedTaiTranscriptStore(rule.context.filesDir.resolve("sealed-tai/$NETWORK"), keystoreSealKey(rule.context))
            store.activate("earlier-chat")
            store.append("earlier-chat", TaiTurn("question-1", TaiRole.USER, "what is a good name for a cat?", null, 1_700_000_000))
            store.append("earlier-chat", TaiTurn("answer-01", TaiRole.TAI, "Miso suits a cat.", "anthropic:claude-sonnet", 1_700_000_001))
        }
        app.start()
        openChat()
        app.shows("Miso suits a cat.")
        // Index 1 is the second "Remember this", the one on tai's answer.
        compose.onAllNodesWithText("Remember this")[1].performClick()
        app.tap("Memory")
        app.shows("kept for a week unless pinned")
        app.tap("Pin")
        app.shows("pinned")
        app.tap("Miso suits a cat.")
        compose.onNode(hasSetTextAction()).performTextReplacement("My cat is called Miso.")
        app.tap("Save")
        // The pin and the edited text must both survive a restart.
        app.start()
        app.tap("Memory")
        app.shows("My cat is called Miso.")
        app.shows("pinned")
        app.tap("My cat is called Miso.")
        app.tap("Delete this fact")
        app.tap("Delete")
        app.until("the fact gone") { compose.onAllNodesWithText("My cat is called Miso.").fetchSemanticsNodes().isEmpty() }
        // Deleting the only fact leaves no pinned texts.
        assertEquals(emptyList<String>(), app.model.taiMemory.pinnedTexts())
    }

    @Test
    fun memoryIsExportedAsJsonThroughTheFilePicker() {
        memoryHoldingMiso()
        // A document that can't be written says so.
        app.tap("Export memory as JSON")
        // The "gone" directory is never created, so the write fails.
        app.answerDocumentPicker(File(rule.context.cacheDir, "gone/export.json"))
        app.shows("The export couldn't be written to that file.")
        app.tap("Export memory as JSON")
        val file = File(rule.context.cacheDir, "export.json")
        // The picker is asked with the app's suggested file name.
        assertEquals(EXPORT_FILE_NAME, app.answerDocumentPicker(file))
        app.until("the export") { file.length() > 0 }
        val export = Json.parseToJsonElement(file.readText()).jsonObject
        assertEquals(TaiMemoryModel.EXPORT_SCHEMA_VERSION, export["schemaVersion"]!!.jsonPrimitive.int)
        assertEquals("my cat is called Miso", export["facts"]!!.jsonArray.single().jsonObject["text"]!!.jsonPrimitive.content)
        // Two turns: the question and the not-connected reply.
        assertEquals(2, export["turns"]!!.jsonArray.size)
    }

    @Test
    fun erasingTaisMemoryLeavesNothingForTheNextStart() {
        memoryHoldingMiso()
        app.tap("Erase tai's memory…")
        app.tap("Erase everything")
        app.shows("Message tai…")
        app.start()
        // The transcript has finished loading, and memory is restored explicitly, before both are
        // checked to be empty.
        app.until("the restore") { !app.model.taiChat.transcriptLoading.value }
        runBlocking { app.model.taiMemory.restore() }
        assertEquals(emptyList<TaiTurn>(), app.model.taiChat.turns.value)
        assertEquals(emptyList<TaiFact>(), app.model.taiMemory.facts.value)
        // Memory still works after an erase: a new fact is kept across the next start.
        say("my dog is called Tofu")
        compose.onAllNodesWithText("Remember this")[0].performClick()
        app.start()
        app.tap("Memory")
        app.shows("my dog is called Tofu")
    }

    @Test
    fun theRouteAndMarketModelPicksAreKeptAcrossARestart() {
        app.start()
        openChat()
        // A link built by hand and saved straight into the bond store, skipping pairing. It offers
        // a market route and two market models to pick from.
        val link = TaiCompanionLink(
            "http://127.0.0.1:9", "c0ffee", "phone", listOf("anthropic:claude-sonnet", "hekte:market"), 2, 1_700_000_000,
            pickContract = 1, hekteBudgetSat = 200, companionStaticPub = "ab".repeat(32), phoneStaticPub = "cd".repeat(32),
            marketModels = TaiMarketModels(listOf("openai:gpt-5", "anthropic:claude-opus"), emptyList(), null),
        )
        app.bond().save(link)
        app.tap(TaiHekteRoute.menuTitle(link, null, false, null))
        app.tap(TaiHekteRoute.ROW_TITLE_DISARMED)
        app.tap(TaiMarketPin.rowTitle("anthropic:claude-opus"))
        app.start()
        // Picks are restored asynchronously, so the test waits until the market model reappears.
        app.until("the kept picks") { app.model.taiChat.preferredMarketModel.value != null }
        assertEquals("hekte:market", app.model.taiChat.preferredRoute.value)
        assertEquals("anthropic:claude-opus", app.model.taiChat.preferredMarketModel.value)
    }

    @Test
    fun theConversationIsRestoredAtTheNextStart() {
        app.start()
        openChat()
        say("my cat is called Miso")
        app.start()
        // The question and its reply are restored in order.
        app.shows(TaiChatModel.NOT_CONNECTED_REPLY)
        assertEquals(listOf("my cat is called Miso", TaiChatModel.NOT_CONNECTED_REPLY), app.model.taiChat.turns.value.map { it.text })
    }
}
