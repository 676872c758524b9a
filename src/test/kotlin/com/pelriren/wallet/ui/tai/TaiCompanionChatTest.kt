package com.pelriren.wallet.ui.tai

import com.pelriren.stubs.StandInCompanion
import com.pelriren.stubs.StandInRelay
import com.pelriren.wallet.AppRule
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Questions asked in the chat, answered by the stand-in companion. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionChatTest {
    @get:Rule val app = AppRule()
    private val companion = StandInCompanion()

    @After fun close() = companion.close()

    @Test
    fun aQuestionIsAnsweredWhole() = runBlocking {
        companion.streams = false
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        val turn = phone.ask("how are you today")
        assertEquals("today you are how", turn.text)
        assertEquals(StandInCompanion.ROUTE, turn.route)
    }

    @Test
    fun aQuestionIsAnsweredStreamed() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        assertTrue(TaiStreamLaw.streamingDeclared(phone.pair(companion)))
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val watch = launch(Dispatchers.Unconfined) { phone.chat.provisional.filterNotNull().collect { seen += it } }
        val turn = phone.ask("one two three four")
        watch.cancel()
        assertEquals("four three two one", turn.text)
        assertTrue("$seen", seen.isNotEmpty() && seen.all { it.isNotEmpty() && turn.text.startsWith(it) })
    }

    @Test
    fun theRelayCarriesTheQuestionWhenTheDirectRoadIsDown() = runBlocking {
        StandInRelay(companion).use { relay ->
            companion.relayUrl = relay.listen()
            val phone = TaiCompanionPhone(app.context)
            phone.pair(companion)
            companion.stopLan()
            assertEquals("relay the over", phone.ask("over the relay").text)
            assertTrue(phone.client.lastRoad.value is TaiRoad.Relay)
        }
    }
}
