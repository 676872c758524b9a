package com.pelriren.wallet.ui.tai

import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.AppRule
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
        val conn = URL(companion.endpoint + "/v2/session").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(companion.lastFrame!!.toByteArray()) }
        assertEquals(false, parseObject(conn.inputStream.readBytes().decodeToString())?.bool("ok"))
        assertEquals(1, companion.asked.count { it == "/v1/turn" })
        assertEquals("second", phone.ask("second").text)
    }

    @Test
    fun sessionKeysStepPastAnEpochAndTheSessionResumesAfterARestart() = runBlocking {
        val link = TaiCompanionPhone(app.context).run {
            val link = pair(companion)
            repeat(300) { assertTrue(client.status(link) is TaiStatusOutcome.Refreshed) }
            link
        }
        val again = TaiCompanionPhone(app.context)
        assertEquals(link.companionStaticPub, again.bond.current()?.companionStaticPub)
        assertEquals("resumed", again.ask("resumed").text)
    }

    @Test
    fun aCompanionThatForgotThePhoneReadsAsARefusedBond() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        phone.ask("hello")
        companion.unpairHere()
        assertEquals("companion-bond-refused", phone.ask("still there?").route)
    }

    @Test
    fun anAskOverTheFrameLimitNeverLeavesThePhone() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        assertEquals("phone-refused", phone.ask("x".repeat(300_000)).route)
        assertTrue("/v1/turn" !in companion.asked)
    }
}
