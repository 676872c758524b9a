package com.pelriren.stubs

import com.pelriren.wallet.ui.tai.TaiPairPayload
import com.pelriren.wallet.ui.tai.TaiPairingCodec
import com.pelriren.wallet.ui.tai.TaiProvisioningDoor
import com.pelriren.wallet.ui.tai.TaiRelayBearer
import com.pelriren.wallet.ui.tai.bool
import com.pelriren.wallet.ui.tai.int
import com.pelriren.wallet.ui.tai.long
import com.pelriren.wallet.ui.tai.parseObject
import com.pelriren.wallet.ui.tai.string
import com.pelriren.wallet.ui.tai.wire.CompanionResync
import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.wire.Frame
import com.pelriren.wallet.ui.tai.wire.InMemoryOpBookStore
import com.pelriren.wallet.ui.tai.wire.InMemorySessionStore
import com.pelriren.wallet.ui.tai.wire.InMemoryStaticKeyVault
import com.pelriren.wallet.ui.tai.wire.KkSessionHandshakeFactory
import com.pelriren.wallet.ui.tai.wire.Noise
import com.pelriren.wallet.ui.tai.wire.NoiseHandshake
import com.pelriren.wallet.ui.tai.wire.NoiseResult
import com.pelriren.wallet.ui.tai.wire.OpBook
import com.pelriren.wallet.ui.tai.wire.OpServed
import com.pelriren.wallet.ui.tai.wire.OpVerdict
import com.pelriren.wallet.ui.tai.wire.Session
import com.pelriren.wallet.ui.tai.wire.SessionError
import com.pelriren.wallet.ui.tai.wire.SessionManager
import com.pelriren.wallet.ui.tai.wire.SessionOpen
import com.pelriren.wallet.ui.tai.wire.SessionRole
import com.pelriren.wallet.ui.tai.wire.SessionTransport
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * STAND-IN for the companion program (test class path only, never the app): the program on the
 * user's own computer (or, [hosted], the server the provisioning door mints) that the phone pairs
 * with. It answers the wire as the responder, on the responder half the tree holds: XXpsk0 pairing
 * with the 6-digit code and a confirm step, the bond, KK sessions through [SessionManager], sealed
 * path asks and ops (op_seq served once through [OpBook]), streamed turns, the provisioning door,
 * and the worker asks ([StandInWorker]). Its turn route is [ROUTE]: the answer is the question's
 * words in reverse order; with the wallet lane declared, a question naming the balance gets a
 * template and the plan the phone fills from its own ledger. It listens on 127.0.0.1 at an
 * ephemeral port ([endpoint]); [handler] serves the same doors for a server that maps a hosted name here.
 */
class StandInCompanion(
    val hosted: Boolean = false,
    endpoint: String? = if (hosted) "https://" + TaiProvisioningDoor.DOOR_HOST else null,
    /** Approve pairings, rebinds and channel opens without [approve]. */
    var autoApprove: Boolean = hosted,
    /** Declare the stream contract, so the phone asks for streamed turns. */
    var streams: Boolean = true,
    network: String = "signet",
    networkDir: File? = null,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) : AutoCloseable {
    private val random = SecureRandom()
    private val vault = InMemoryStaticKeyVault(random = random)
    private val lock = Any()
    private val store = InMemorySessionStore()
    private val book = OpBook.open(InMemoryOpBookStore(), now())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val companionId: String = SessionWire.hex(ByteArray(8).also(random::nextBytes))
    val endpoint: String = endpoint ?: "http://127.0.0.1:${server.address.port}"
    val worker = StandInWorker(network, networkDir, now)
    /** A relay this companion declares in its pair and status replies (null: the first-party one). */
    var relayUrl: String? = null

    private class Pending(val session: Session, val phoneStatic: ByteArray, val identity: JsonObject, val code: String, val since: Long, var approved: Boolean)
    private class Bond(val phoneStatic: ByteArray, val deviceId: String, val manager: SessionManager)

    private var offer: ByteArray? = null
    private var pairHs: NoiseHandshake? = null
    private var pending: Pending? = null
    private var bond: Bond? = null
    private val escalations = LinkedHashMap<String, String>()
    private var heldTurns = 0
    /** Sealed asks this companion answered, in order, by path or op name. */
    val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** The last frame the phone posted on /v2/session, as sent. */
    @Volatile var lastFrame: String? = null

    val bonded: Boolean get() = synchronized(lock) { bond != null }
    val bondedDeviceId: String? get() = synchronized(lock) { bond?.deviceId }
    /** The code this companion shows for the pairing awaiting confirmation. */
    fun pendingCode(): String? = synchronized(lock) { pending?.code }

    /** The user approves on the companion's own screen: the pairing, a rebind, a channel open. */
    fun approve() = synchronized(lock) {
        pending?.approved = true
        worker.approve()
    }

    /** The companion's own unpair: it forgets the phone. */
    fun unpairHere() = synchronized(lock) { dropBond() }

    val handler = HttpHandler { ex -> ex.use { serve(it) } }

    init {
        server.createContext("/", handler)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-companion").apply { isDaemon = true } }
        server.start()
    }

    /** Stops answering on the loopback endpoint (the direct road goes down). */
    fun stopLan() = server.stop(0)

    override fun close() = server.stop(0)

    /** A fresh one-time pairing offer: the line the user pastes into the phone. */
    fun offerPairing(): String = synchronized(lock) {
        val secret = ByteArray(32).also(random::nextBytes)
        offer = secret
        pairHs = null
        obj(
            "kind" to TaiPairPayload.EXPECTED_KIND, "v" to 2, "endpoint" to endpoint,
            "companion_id" to companionId, "secret" to SessionWire.hex(secret), "relay" to relayUrl,
        ).toString()
    }

    private fun serve(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        val lines = when {
            ex.requestMethod != "POST" -> null
            path == TaiPairingCodec.HANDSHAKE_DOOR -> listOf(handshake(body))
            path == TaiPairingCodec.SESSION_DOOR -> session(body)
            path == TaiProvisioningDoor.DOOR_PATH && hosted -> listOf(door())
            else -> null
        }
        ex.responseHeaders.add("Content-Type", "application/json")
        if (lines == null) {
            val out = refusal("no such door: $path").toByteArray()
            ex.sendResponseHeaders(404, out.size.toLong())
            ex.responseBody.write(out)
            return
        }
        // Several frames go out one line at a time, as a streamed reply does.
        ex.sendResponseHeaders(200, if (lines.size == 1) lines[0].toByteArray().size.toLong() else 0L)
        lines.forEachIndexed { i, line ->
            ex.responseBody.write((if (i < lines.size - 1) line + "\n" else line).toByteArray())
            ex.responseBody.flush()
        }
    }

    /** A message the relay carried: its door is told by its shape. */
    fun serveRelayed(envelopeId: String, payload: String): String = synchronized(lock) {
        (book.judgeEnv(envelopeId, now()) as? OpVerdict.Stored)?.let { return it.reply }
        val reply = if (parseObject(payload)?.containsKey("kind") == true) handshake(payload) else session(payload).joinToString("\n")
        book.recordEnv(envelopeId, reply, now())
        reply
    }

    /** Whether [token] is the relay bearer of the bonded phone. */
    fun relayTokenOk(token: String?): Boolean = synchronized(lock) {
        val b = bond ?: return false
        val root = TaiRelayBearer.root(secret(), b.phoneStatic) ?: return false
        TaiRelayBearer.postToken(root, companionId) == token
    }

    private fun secret(): ByteArray = runBlocking { (vault.staticSecret() as CustodyOutcome.Ok).value }

    private fun handshake(body: String): String = synchronized(lock) {
        val o = parseObject(body) ?: return refusal("not a handshake")
        val msg = o.string("msg")?.let(SessionWire::unhex) ?: return refusal("not a handshake")
        when (o.string("kind")) {
            TaiPairingCodec.HANDSHAKE_KIND_PAIR -> pairLeg(msg)
            TaiPairingCodec.HANDSHAKE_KIND_SESSION -> {
                val m = bond?.manager ?: return refusal("this phone isn't paired here")
                val resync = CompanionResync(book.executedHw, worker.authority.gen, GENERATION).encoded()
                val msg2 = try {
                    runBlocking { m.respond(msg, resync, now()) }
                } catch (_: SessionError) {
                    return refusal("handshake refused")
                }
                obj("msg" to SessionWire.hex(msg2)).toString()
            }
            else -> refusal("unknown handshake kind")
        }
    }

    private fun pairLeg(msg: ByteArray): String {
        pairHs?.let { hs ->
            pairHs = null
            val read = hs.readMessage(msg)
            val t = (read as? NoiseResult.Ok)?.value?.transport
            if (t != null) {
                val identity = parseObject(String(read.value.payload, Charsets.UTF_8)) ?: return refusal("bad identity payload")
                val st = SessionTransport(t.send.keyBytes()!!, t.recv.keyBytes()!!, t.handshakeHash)
                pending = Pending(
                    Session.fromTransport(st, SessionRole.RESPONDER, now()), t.remoteStatic!!, identity,
                    Noise.sas(t.handshakeHash), now(), autoApprove,
                )
                offer = null
                return obj("state" to "confirm", "confirm_window_secs" to CONFIRM_WINDOW_SECS).toString()
            }
        }
        val psk = offer?.copyOf() ?: return refusal("no pairing offer is live here — offer again")
        val hs = (Noise.pairingHandshake(false, secret(), psk) as NoiseResult.Ok).value
        if (hs.readMessage(msg) !is NoiseResult.Ok) return refusal("that pairing code isn't this offer's")
        val msg2 = (hs.writeMessage() as NoiseResult.Ok).value.bytes
        pairHs = hs
        return obj("msg" to SessionWire.hex(msg2)).toString()
    }

    private fun session(body: String): List<String> = synchronized(lock) {
        lastFrame = body.trim()
        val frame = try { Frame.parse(body.trim()) } catch (_: SessionError) { return listOf(refusal("not a frame")) }
        pending?.takeIf { it.session.sid == frame.sid }?.let { return listOf(verdict(it, frame)) }
        val b = bond ?: return listOf(refusal("this phone isn't paired here"))
        val opened = try { b.manager.onFrame(frame, now(), store) } catch (_: SessionError) { null }
        val plain = (opened as? SessionOpen.Accepted)?.plaintext ?: return listOf(refusal("no such session"))
        val ask = parseObject(String(plain, Charsets.UTF_8)) ?: return listOf(refusal("not an ask"))
        val replies = answer(ask)
        val frames = try {
            replies.map { b.manager.seal(it.toString().toByteArray(), store).encoded() }
        } catch (_: SessionError) {
            return listOf(refusal("session spent"))
        }
        if (ask.string("path") == TaiPairingCodec.REVOKE_PATH) dropBond()
        frames
    }

    private fun verdict(p: Pending, frame: Frame): String {
        val opened = try { p.session.open(frame, store) } catch (_: SessionError) { null }
        val plain = (opened as? SessionOpen.Accepted)?.plaintext ?: return refusal("the verdict did not open")
        if (now() - p.since > CONFIRM_WINDOW_SECS) {
            pending = null
            return refusal("the confirm window closed")
        }
        val reply = when {
            parseObject(String(plain, Charsets.UTF_8))?.bool("confirm") != true -> obj("state" to "cancelled").also { pending = null }
            !p.approved -> obj("state" to "waiting-companion")
            else -> {
                pending = null
                dropBond()
                val factory = KkSessionHandshakeFactory(vault, p.phoneStatic, random)
                bond = Bond(p.phoneStatic, p.identity.string("device_id").orEmpty(), SessionManager(SessionRole.RESPONDER, factory))
                p.identity.string("payout_node_id")?.let { worker.boundNode = it }
                JsonObject(obj("state" to "paired") + declaration())
            }
        }
        return p.session.seal(reply.toString().toByteArray(), store).encoded()
    }

    private fun dropBond() {
        bond?.manager?.reset()
        bond = null
    }

    private fun declaration(): JsonObject = obj(
        "ok" to true, "companion_id" to companionId, "routes" to listOf(ROUTE), "label_contract" to 2,
        "contract_generation" to GENERATION, "stream_contract" to (if (streams) 2 else null), "wallet_lane_contract" to 1,
        "relay" to relayUrl, "relay_contract" to relayUrl?.let { 2 },
    )

    /** The plaintext replies to one opened ask, each carrying its rid. */
    private fun answer(ask: JsonObject): List<JsonObject> {
        val rid = ask.string("rid").orEmpty()
        val path = ask.string("path") ?: return listOf(JsonObject(op(ask) + ("rid" to JsonPrimitive(rid))))
        asked += path
        val body = ask["body"] as? JsonObject ?: JsonObject(emptyMap())
        fun reply(status: Int, o: JsonObject) = obj("rid" to rid, "status" to status, "body" to o)
        return when (path) {
            "/v1/status" -> listOf(reply(200, declaration()))
            "/v1/turn" -> {
                val message = body.string("message").orEmpty()
                val wallet = (body["wallet_capability"] as? JsonObject)?.let { walletPlan(it, message) }
                val text = wallet?.first ?: message.trim().split(Regex("\\s+")).reversed().joinToString(" ")
                heldTurns++
                val whole = reply(200, obj("ok" to true, "text" to text, "provenance" to obj("route" to ROUTE, "model" to MODEL), "attempts" to JsonArray(emptyList()), "contract_generation" to GENERATION, "wallet" to wallet?.second))
                if (body.int("stream") != 1) return listOf(whole)
                text.split(" ").mapIndexed { i, w -> obj("rid" to rid, "ev" to "delta", "text" to if (i == 0) w else " $w") } + whole
            }
            "/v1/turn/dig-deeper" -> listOf(reply(200, digDeeper(body)))
            "/v1/turn/dig-deeper/result" -> listOf(reply(200, digResult(body)))
            TaiPairingCodec.REVOKE_PATH -> listOf(reply(200, obj("ok" to true)))
            "/v1/worker/summary" -> listOf(reply(200, worker.summary()))
            "/v1/worker/control" -> listOf(reply(200, worker.control(body)))
            "/v1/worker/identity" -> listOf(reply(200, worker.identity(body)))
            "/v1/worker/payout-invoice" -> {
                val seq = body.long("op_seq") ?: return listOf(reply(200, obj("ok" to false, "reason_code" to "op_seq_required")))
                listOf(reply(200, served(seq) { worker.payout(body) }))
            }
            else -> listOf(reply(404, obj("ok" to false, "error" to "no such route: $path")))
        }
    }

    /** For a question that names the balance, when the wallet lane is declared: a template and the plan that fills it on the phone. */
    private fun walletPlan(capability: JsonObject, question: String): Pair<String, JsonObject>? {
        val sources = (capability["sources"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        if ("balance" !in sources || "balance" !in question.lowercase()) return null
        val plan = obj("queries" to listOf(obj("id" to "q", "source" to "balance")), "bind" to obj("A1" to "q.total"))
        return "Your balance is \u27E8A1\u27E9." to obj("plan" to plan)
    }

    /** A raw op, run at most once for its op_seq; a replay answers the stored reply. */
    private fun op(ask: JsonObject): JsonObject {
        val name = ask.string("op").orEmpty()
        asked += name
        val seq = ask.long("op_seq") ?: return obj("ok" to false, "reason_code" to "op_seq_required")
        return served(seq) {
            when (name) {
                "erase-hosted" -> eraseHosted()
                "rebind-payout" -> worker.rebind(ask)
                "open-earning-channel" -> worker.openChannel(ask)
                else -> obj("ok" to false, "reason_code" to "unknown_op")
            }
        }
    }

    private fun served(seq: Long, run: () -> JsonObject): JsonObject =
        when (val s = book.serveSeq(seq, now()) { run().toString() }) {
            is OpServed.Reply -> parseObject(s.reply)!!
            OpServed.Refused -> obj("ok" to false, "reason_code" to "op_already_executed")
        }

    private fun eraseHosted(): JsonObject {
        if (!hosted) return obj("ok" to false, "reason_code" to "erase_not_hosted")
        if (heldTurns == 0 && escalations.isEmpty()) return obj("ok" to true, "state" to "already-erased")
        return obj(
            "ok" to true, "state" to "erased", "chat_turns_wiped" to heldTurns,
            "stored_replies_wiped" to escalations.size, "followup_wiped" to false, "ledgered" to false,
        ).also { heldTurns = 0; escalations.clear() }
    }

    private fun digDeeper(body: JsonObject): JsonObject {
        val question = body.string("question") ?: return obj("ok" to false, "error" to "no question")
        if ((body.long("budget_sat") ?: 0) <= 0) return obj("ok" to false, "refusal" to "no budget was granted for a deeper look")
        val id = SessionWire.hex(ByteArray(8).also(random::nextBytes))
        escalations[id] = question.reversed()
        return obj("ok" to true, "state" to "digging", "escalation" to id, "eta_secs" to 30)
    }

    private fun digResult(body: JsonObject): JsonObject {
        val text = escalations[body.string("escalation")] ?: return obj("ok" to false, "reason_code" to "unknown_escalation")
        return obj("ok" to true, "state" to "done", "text" to text, "route" to ROUTE)
    }

    /** The provisioning door: a fresh offer for itself, and the welcome allowance. */
    private fun door(): String = obj(
        "pair" to parseObject(offerPairing()),
        "welcome" to obj("allowance_sat" to WELCOME_ALLOWANCE_SAT, "per_answer_cap_sat" to WELCOME_PER_ANSWER_SAT),
    ).toString()

    companion object {
        const val ROUTE = "local:stub-echo:v1"
        const val MODEL = "stub-echo"
        const val GENERATION = "stand-in-1"
        const val CONFIRM_WINDOW_SECS = 120L
        const val WELCOME_ALLOWANCE_SAT = 2_000L
        const val WELCOME_PER_ANSWER_SAT = 100L

        internal fun refusal(why: String) = obj("ok" to false, "error" to why).toString()

        /** A JSON object from plain values; null values are left out. */
        internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
            pairs.filter { it.second != null }.associate { (k, v) -> k to json(v) },
        )

        private fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map(::json))
            else -> error("not JSON: $v")
        }
    }
}
