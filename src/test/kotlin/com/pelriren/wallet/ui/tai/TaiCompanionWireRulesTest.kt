/*
 * Tests the sealed session wire against a StandInCompanion, and in one case between two Session
 * objects built from fixed keys. The tests cover a replayed frame, a late frame taken during a
 * streamed receive, sessions that run long and then resume after a restart, a companion that
 * forgot the bond, and an ask too large to send. A restart is simulated by building a second
 * TaiCompanionPhone over the same app files.
 */
package com.pelriren.wallet.ui.tai

import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.ui.tai.wire.InMemorySessionStore
import com.pelriren.wallet.ui.tai.wire.Session
import com.pelriren.wallet.ui.tai.wire.SessionOpen
import com.pelriren.wallet.ui.tai.wire.SessionRole
import com.pelriren.wallet.ui.tai.wire.SessionTransport
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the sealed wire rests on, seen from both ends. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionWireRulesTest {
    @get:Rule val app = AppRule()
    private val companion = StandInCompanion(streams = false)

    @After fun close() = companion.close()

    @Test
    fun aReplayedFrameIsNotAnsweredAgain() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        phone.ask("first")
        // Posts the companion's last received frame again, raw, to the session endpoint.
        val conn = URL(companion.endpoint + "/v2/session").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(companion.lastFrame!!.toByteArray()) }
        // The replay gets "ok": false and no second turn. The later ask still succeeds, so the
        // rejected replay left the session usable.
        assertEquals(false, parseObject(conn.inputStream.readBytes().decodeToString())?.bool("ok"))
        assertEquals(1, companion.asked.count { it == "/v1/turn" })
        assertEquals("second", phone.ask("second").text)
    }

    @Test
    fun aLateFrameTakenInAStreamedReceiveIsNotTakenAgainAfterARestart() {
        val ask = ByteArray(32) { 1 }
        val reply = ByteArray(32) { 2 }
        val hash = ByteArray(32) { 3 }
        // The phone side below takes the same two keys in the opposite order, so each side seals
        // with the key the other opens with.
        val companionSide = Session.fromTransport(SessionTransport(reply, ask, hash), SessionRole.RESPONDER, 0)
        // Seals frames 0, 1 and 2 in order, each with its own throwaway store.
        val frames = (0..2).map { companionSide.seal("part $it".toByteArray(), InMemorySessionStore()) }
        val store = InMemorySessionStore()
        val phoneSide = Session.fromTransport(SessionTransport(ask, reply, hash), SessionRole.INITIATOR, 0)
        phoneSide.open(frames[0], store)
        // Frame 1 is skipped, so it arrives late, after frame 2.
        phoneSide.open(frames[2], store)
        phoneSide.beginStreamedReceive()
        // Inside a streamed receive, the late frame 1 is still accepted.
        assertTrue(phoneSide.open(frames[1], store) is SessionOpen.Accepted)
        phoneSide.endStreamedReceive(store)
        // The store is resumed as if after a restart, and frame 1 is then discarded. This shows
        // that endStreamedReceive recorded the late frame as taken.
        assertEquals(SessionOpen.Discarded, Session.resume(store.last(), 0)!!.open(frames[1], store))
    }

    @Test
    fun sessionKeysStepPastAnEpochAndTheSessionResumesAfterARestart() = runBlocking {
        val link = TaiCompanionPhone(app.context).run {
            val link = pair(companion)
            // 300 status round trips on one session, each Refreshed, carry the session past an
            // epoch, as the test's name puts it.
            repeat(300) { assertTrue(client.status(link) is TaiStatusOutcome.Refreshed) }
            link
        }
        // A second phone over the same files stands for a restart. It must restore the same
        // companion key and resume the session to get its ask answered.
        val again = TaiCompanionPhone(app.context)
        assertEquals(link.companionStaticPub, again.bond.current()?.companionStaticPub)
        assertEquals("resumed", again.ask("resumed").text)
    }

    @Test
    fun aCompanionThatForgotThePhoneReadsAsARefusedBond() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        phone.ask("hello")
        // The companion forgets the phone on its side only, while the phone still holds the bond.
        companion.unpairHere()
        assertEquals("companion-bond-refused", phone.ask("still there?").route)
    }

    @Test
    fun anAskOverTheFrameLimitNeverLeavesThePhone() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        // The oversized ask is refused on the phone, and the companion never receives a turn
        // request.
        assertEquals("phone-refused", phone.ask("x".repeat(300_000)).route)
        assertTrue("/v1/turn" !in companion.asked)
    }
}
