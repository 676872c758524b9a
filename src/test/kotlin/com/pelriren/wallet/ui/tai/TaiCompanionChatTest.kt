/*
 * Pairs the Tai tab with a StandInCompanion through the UI, then asks questions in the chat. The
 * companion's answers echo each question with its words reversed: "how are you today" comes back
 * as "today you are how". The tests cover a whole answer, a streamed answer whose provisional text
 * is watched, and an answer carried over the relay once the direct road stops. Each test closes
 * both the app and the companion afterwards.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelriren.stubs.StandInCompanion
import com.pelriren.stubs.StandInRelay
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.walletOnDisk
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Questions asked in the Tai tab's chat, answered by the stand-in companion. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionChatTest {
    private val compose = createEmptyComposeRule()
    private val rule = AppRule { walletOnDisk(it); PhoneLock.set(it) }
    /**
     * AppRule wraps the compose rule, so the wallet and phone lock are set before any activity
     * starts.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)
    private val companion = StandInCompanion()

    @After fun close() {
        app.close()
        companion.close()
    }

    /** Sends [question] from the chat and waits for [answer] to show; returns tai's turn. */
    private fun ask(question: String, answer: String): TaiTurn {
        compose.type(question)
        compose.press(hasText("Send"))
        compose.seen(answer)
        // The last turn is tai's reply, because the wait on the answer text has already passed.
        return app.model.taiChat.turns.value.last()
    }

    @Test
    fun aQuestionIsAnsweredWhole() {
        // With streaming off, the answer arrives in one piece.
        companion.streams = false
        app.pairWith(companion, compose)
        app.tap("Start chatting")
        assertEquals(StandInCompanion.ROUTE, ask("how are you today", "today you are how").route)
    }

    @Test
    fun aQuestionIsAnsweredStreamed() {
        app.pairWith(companion, compose)
        assertTrue(TaiStreamLaw.streamingDeclared(app.bond().current()!!))
        app.tap("Start chatting")
        // The collector runs on Dispatchers.Unconfined, on whatever thread emits, so the list is
        // synchronized.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val watch = CoroutineScope(Dispatchers.Unconfined)
        // filterNotNull drops the nulls between streams, so only partial texts are recorded.
        watch.launch { app.model.taiChat.provisional.filterNotNull().collect { seen += it } }
        val turn = ask("one two three four", "four three two one")
        watch.cancel()
        // Each partial must be non-empty and a prefix of the final text, as "four three" is of
        // "four three two one". The message shows what was seen.
        assertTrue("$seen", seen.isNotEmpty() && seen.all { it.isNotEmpty() && turn.text.startsWith(it) })
    }

    @Test
    fun theRelayCarriesTheQuestionWhenTheDirectRoadIsDown() {
        StandInRelay(companion).use { relay ->
            companion.relayUrl = relay.listen()
            app.pairWith(companion, compose)
            app.tap("Start chatting")
            // The direct road goes down only after the chat is open. The next answer can therefore
            // arrive only by relay, which lastRoad then reports.
            companion.stopLan()
            ask("over the relay", "relay the over")
            assertTrue(app.client().lastRoad.value is TaiRoad.Relay)
        }
    }
}
