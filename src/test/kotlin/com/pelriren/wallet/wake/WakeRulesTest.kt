package com.pelriren.wallet.wake

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.WORDS
import com.pelriren.wallet.engine.RealWalletEngine
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the wake path rests on. */
@RunWith(RobolectricTestRunner::class)
class WakeRulesTest {
    /**
     * A 32-character lowercase hex token, the same shape that mintConnectorToken produces.
     */
    private val ours = "0123456789abcdef".repeat(2)

    /**
     * Fixes the standing token to ours, so each case varies only the broadcast's action, token,
     * endpoint and reason.
     */
    private fun judge(action: String?, token: String?, endpoint: String? = null, reason: String? = null) =
        judgeUnifiedPushBroadcast(action, token, ours, endpoint, reason)

    @Test
    fun aBroadcastIsBelievedOnlyWithTheStandingToken() {
        assertEquals("no registration is standing", unifiedPushBroadcastIsOurs(UnifiedPush.ACTION_MESSAGE, ours, null))
        assertEquals(UnifiedPushVerdict.Ignored("no token on the broadcast"), judge(UnifiedPush.ACTION_MESSAGE, null))
        // The match is case-sensitive: the same token in uppercase counts as another
        // registration's.
        assertEquals(UnifiedPushVerdict.Ignored("another registration's token"), judge(UnifiedPush.ACTION_MESSAGE, ours.uppercase()))
        assertEquals(UnifiedPushVerdict.Ignored("unknown action x.PING"), judge("x.PING", ours))
        assertEquals(UnifiedPushVerdict.Wake, judge(UnifiedPush.ACTION_MESSAGE, ours))
        assertEquals(UnifiedPushVerdict.Unregistered, judge(UnifiedPush.ACTION_UNREGISTERED, ours))
        // A blank reason is read as no reason given.
        assertEquals(UnifiedPushVerdict.RegistrationFailed("the app didn't say why"), judge(UnifiedPush.ACTION_REGISTRATION_FAILED, ours, reason = " "))
        // Surrounding whitespace and the trailing newline are trimmed from the endpoint before it
        // is checked.
        assertEquals(UnifiedPushVerdict.NewEndpoint("https://push.example/up/1"), judge(UnifiedPush.ACTION_NEW_ENDPOINT, ours, " https://push.example/up/1\n"))
        assertEquals(UnifiedPushVerdict.Ignored("NEW_ENDPOINT without an endpoint"), judge(UnifiedPush.ACTION_NEW_ENDPOINT, ours))
        assertEquals(UnifiedPushVerdict.Ignored("endpoint does not read as a push address"), judge(UnifiedPush.ACTION_NEW_ENDPOINT, ours, "http://push.example/up"))
        val token = mintConnectorToken()
        // Minted tokens are 32 lowercase hex characters, and two mints differ.
        assertTrue(token.matches(Regex("[0-9a-f]{32}")))
        assertNotEquals(token, mintConnectorToken())
    }

    @Test
    fun anEndpointMustBeHttpsOffTheOwnNetworkOrLoopbackWhereAllowed() {
        // The prefix is 24 characters, so this endpoint is exactly MAX_ENDPOINT_LENGTH long and
        // one more character fails.
        val ok = "https://push.example/up/" + "a".repeat(MAX_ENDPOINT_LENGTH - 24)
        assertTrue(webpushEndpointShaped(ok, false))
        assertFalse(webpushEndpointShaped(ok + "a", false))
        for (bad in listOf("", "http://push.example/up", "https://192.168.1.5/up", "https://localhost/up", "https://[::1]/up",
            "https://x@10.0.0.1/up", "https://push.example/a b", "https:///up", "ftp://push.example/up")) {
            assertFalse(bad, webpushEndpointShaped(bad, false))
        }
        // The flag admits a plain-http loopback address, but it does not admit plain http to any
        // other host.
        assertTrue(webpushEndpointShaped("http://127.0.0.1:8080/up", true))
        assertFalse(webpushEndpointShaped("http://127.0.0.1:8080/up", false))
        assertFalse(webpushEndpointShaped("http://push.example/up", true))
    }

    @Test
    fun theBounceDoorsAnswersAreReadStrictly() {
        assertEquals(AckVerdict.Cleared, ackVerdict(200, "cleared"))
        assertEquals(AckVerdict.Changed, ackVerdict(409, "changed"))
        // Anything other than 200 "cleared" or 409 "changed" is a refusal carrying the status and
        // the trimmed body.
        assertEquals(AckVerdict.Refused(204, ""), ackVerdict(204, ""))
        assertEquals(AckVerdict.Refused(500, "no"), ackVerdict(500, " no\n"))
        assertEquals(BounceReceipt(3, 1_700_000_000), parseBounceReceipt(" {\"count\":3,\"last_unix\":1700000000}\n"))
        // A count of 0 marks the receipt as clean.
        assertTrue(parseBounceReceipt("{\"count\":0,\"last_unix\":5}")!!.clean)
        for (bad in listOf("{\"count\":-1,\"last_unix\":5}", "{\"count\":1.5,\"last_unix\":5}", "{\"count\":\"1\",\"last_unix\":5}",
            "{\"count\":1}", "[1,2]", "cleared", "")) {
            assertNull(bad, parseBounceReceipt(bad))
        }
        // The arguments go in as node, ack, timestamp and signature but come out in the order
        // node_id, ts, sig, ack, with the plus sign percent-encoded.
        assertEquals("node_id=n1&ts=7&sig=s%2B1&ack=99", bounceAckQuery("n1", 99, 7, "s+1"))
    }

    @Test
    fun persistentModeSaysWhatHappenedAndNeverClaimsAModeThePhoneSuspends() {
        var exempt = false; var dialog = false; var starts = true; var running = false; var asks = 0; var stops = 0
        val kept = mutableListOf<Boolean>()
        // The callbacks in order report the exemption, ask the phone (counting asks), start the
        // service (running follows starts), stop it (counting stops), report running, and record
        // each persisted wish.
        val mode = PersistentModeMachine(false, { exempt }, { asks++; dialog }, { running = starts; starts }, { stops++; running = false }, { running }, { kept += it })
        assertTrue(mode.arm().startsWith("this phone offers no way"))
        dialog = true
        assertTrue(mode.arm().startsWith("answer the phone's question first"))
        assertTrue(mode.arm().startsWith("answer the phone's question first"))
        // Three unexempt arms give only two asks, so not every arm reaches the ask callback.
        assertEquals(2, asks)
        mode.refresh()
        assertTrue(mode.state.value.verdict!!.startsWith("not switched on"))
        assertEquals(false, kept.last())
        exempt = true; starts = false
        assertTrue(mode.arm().startsWith("the phone refused"))
        // The wish is kept as on before the start is tried, then kept as off when the phone
        // refuses.
        assertEquals(listOf(true, false), kept.takeLast(2))
        starts = true
        assertTrue(mode.arm().startsWith("pelriren stays connected"))
        assertTrue(mode.state.value.armed)
        exempt = false
        mode.observe()
        assertTrue(mode.state.value.verdict!!.startsWith("switched off: battery optimisation came back on"))
        assertEquals(1, stops)
        // Losing the exemption stops the service and clears the wish as well.
        assertFalse(mode.state.value.wanted || running)
        // Granted while the question was up and switched on again before any refresh: a later loss stops it.
        mode.arm()
        exempt = true
        assertTrue(mode.arm().startsWith("pelriren stays connected"))
        exempt = false
        mode.refresh()
        assertEquals(2, stops)
        assertFalse(running)
    }

    @Test
    fun onRegtestTheLinkJoinsTheAliasTheLaneHoldsForThisNode() = runBlocking {
        StandInServers.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dir = context.filesDir.resolve("wallet-regtest")
        val engine = RealWalletEngine().apply { open(dir.path, "regtest", WORDS) }
        val saved = mutableListOf<WakeState>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val link = WakeLink(
            "lane", "regtest", "02ab@lane.wallet.example:9735", engine,
            WakeRegistrar(engine, LaneDoors("https://lane.wallet.example"), HttpUrlDoor()),
            object : WakeStore {
                override suspend fun load() = WakeState()
                override suspend fun save(state: WakeState) { synchronized(saved) { saved += state } }
            },
            WakeState("ab".repeat(16), "up.app", "https://push.example/up/regtest"),
            object : DistributorBridge {
                override fun installed() = emptyList<WakeDistributor>()
                override fun register(packageName: String, token: String) = true
                override fun unregister(packageName: String, token: String) = true
            },
            scope,
        )
        link.engineOpen = { true }
        link.onEngineReady()
        val node = engine.nodeId()
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 seconds until a saved state carries an alias, since the
        // link works on its own IO scope.
        while (synchronized(saved) { saved.none { it.asyncAlias != null } } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val scid = URL("https://lane.wallet.example/wake/alias?node_id=$node&ts=1&sig=read").readText()
        // The alias joins the node id, the lane's key from before the "@" in the peer address, and
        // the short channel id the lane reports, separated by bars.
        assertEquals("$node|02ab|$scid", saved.last().asyncAlias)
        assertEquals(scid, dir.resolve("async_alias").readText())
        scope.cancel()
        engine.stop()
    }
}
