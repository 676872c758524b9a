package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.CompanionResync
import com.pelriren.wallet.ui.tai.wire.Frame
import com.pelriren.wallet.ui.tai.wire.KkSessionHandshakeFactory
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import com.pelriren.wallet.ui.tai.wire.Session
import com.pelriren.wallet.ui.tai.wire.SessionBookStore
import com.pelriren.wallet.ui.tai.wire.SessionError
import com.pelriren.wallet.ui.tai.wire.SessionManager
import com.pelriren.wallet.ui.tai.wire.SessionOpen
import com.pelriren.wallet.ui.tai.wire.SessionRole
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.pelriren.wallet.ui.tai.wire.StaticKeyVault
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The phone's sealed session with its companion. Each ask opens (KK on [SealedDoor.HANDSHAKE],
 * kind "session") or resumes the bonded session, seals its plaintext as one [Frame] on
 * [SealedDoor.SESSION] and opens the reply frames.
 *
 * A path ask seals `{"rid","path","body"}` and is answered by `{"rid","status","body"}`
 * ([parseReply]). A raw op ask seals the op object with `op_seq` (one per rid) and `rid` added; its
 * reply object is handed back whole. The companion's msg2 payload is its [CompanionResync].
 */
class SealedSession(
    private val staticKeys: StaticKeyVault,
    private val book: SessionBookStore,
    private val opSeq: OpSeqCounter,
    private val nowEpochSeconds: () -> Long,
    private val random: SecureRandom = SecureRandom(),
) {
    private val lock = Any()
    private val dialing = Mutex()
    private var manager: SessionManager? = null
    private var managerPeer: String? = null
    private var refusals = 0
    private var lastOp: Pair<String, Long>? = null

    /** The companion's resync from the last handshake, if it sent one. */
    internal var lastResync: CompanionResync? = null
        private set

    suspend fun ask(
        path: String,
        body: String,
        link: TaiCompanionLink,
        road: SealedRoadTransport,
        timeoutSecs: Long,
        rid: String = RelayCarriage.mintRid(random),
        raw: Boolean = false,
    ): SealedOutcome = exchange(path, body, link, road, timeoutSecs, rid, raw, null)

    /** Like [ask], with each delta or reset handed to [onEvent] as its frame opens. */
    suspend fun askStreaming(
        path: String,
        body: String,
        link: TaiCompanionLink,
        road: SealedRoadTransport,
        timeoutSecs: Long,
        rid: String = RelayCarriage.mintRid(random),
        onEvent: (TaiSealedStreamEvent) -> Unit,
    ): SealedOutcome = exchange(path, body, link, road, timeoutSecs, rid, false, onEvent)

    /** Drops the live session and burns its record; true when no record is left. */
    fun reset(): Boolean {
        synchronized(lock) {
            manager?.reset()
            manager = null
            managerPeer = null
            lastResync = null
            lastOp = null
            refusals = 0
        }
        return try {
            book.burn() || book.load() == null
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun exchange(
        path: String,
        body: String,
        link: TaiCompanionLink,
        road: SealedRoadTransport,
        timeoutSecs: Long,
        rid: String,
        raw: Boolean,
        onEvent: ((TaiSealedStreamEvent) -> Unit)?,
    ): SealedOutcome {
        val peer = link.companionStaticPub?.let(SessionWire::unhex)?.takeIf { it.size == 32 }
            ?: return SealedOutcome.Refused(road.road, NO_BOND_KEY_TEXT, phoneSide = true)
        return try {
            val plain = phone { plaintext(path, body, rid, raw) }
            val m = managerFor(link, peer)
            var fresh = false
            repeat(2) {
                dialing.withLock {
                    val live = synchronized(lock) {
                        m.live?.takeUnless { it.isWiped || it.needsRehandshake(nowEpochSeconds()) || opSeq.lastLoadRefusal != null }
                    }
                    if (live == null) {
                        handshake(m, road, timeoutSecs)?.let { return it }
                        fresh = true
                    }
                }
                val frame = phone { synchronized(lock) { m.seal(plain, book) } }
                send(m, frame, road, timeoutSecs, rid, raw, onEvent)?.let { return it }
                // Refused in clear: that session is gone there. One not opened by this ask is
                // replaced once by a fresh handshake.
                synchronized(lock) { m.reset() }
                runCatching { book.burn() }
                if (fresh) return SealedOutcome.Refused(road.road, SealedAnswers.SESSION_REFUSED_REASON)
            }
            SealedOutcome.Refused(road.road, SealedAnswers.SESSION_REFUSED_REASON)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PhoneSideFault) {
            SealedOutcome.Refused(road.road, e.message ?: NO_BOND_KEY_TEXT, phoneSide = true)
        } catch (e: Exception) {
            SealedOutcome.Unreachable(road.road, e)
        }
    }

    /** The manager for [link]'s companion, resuming the book's record when a new one is built. */
    private fun managerFor(link: TaiCompanionLink, peer: ByteArray): SessionManager = synchronized(lock) {
        manager?.takeIf { managerPeer == link.companionStaticPub } ?: run {
            manager?.reset()
            book.owner(TaiBondKey.of(link))
            val m = SessionManager(SessionRole.INITIATOR, KkSessionHandshakeFactory(staticKeys, peer, random))
            // A record this build cannot read, or one of another bond, is not resumed.
            val record = try { book.load() } catch (_: Exception) { null }
            record?.let { Session.resume(it, nowEpochSeconds()) }
                ?.takeIf { it.role == SessionRole.INITIATOR }
                ?.let(m::adoptLive)
            manager = m
            managerPeer = link.companionStaticPub
            m
        }
    }

    /** Dials the KK handshake over [road]: null once the session is live, else the ask's outcome. */
    private suspend fun handshake(m: SessionManager, road: SealedRoadTransport, timeoutSecs: Long): SealedOutcome? {
        val wait = RefusalBackoff.waitMillis(refusals, timeoutSecs, random.nextDouble())
        if (wait > 0) sealedSessionDelay(wait)
        val msg1 = phone { m.dial(nowEpochSeconds()) }
        val answer = road.exchange(
            SealedDoor.HANDSHAKE,
            TaiPairingCodec.handshakeRequestJson(msg1, TaiPairingCodec.HANDSHAKE_KIND_SESSION),
            timeoutSecs,
        )
        if (answer !is RoadAnswer.Bytes) return SealedOutcome.Silent(road.road, timeoutSecs)
        val obj = parseObject(answer.body.trim())
        val msg2 = obj?.string("msg")?.let(SessionWire::unhex)
        if (msg2 == null) {
            if (obj == null || (obj.bool("ok") != false && obj.string("error") == null)) {
                return SealedOutcome.Refused(road.road, SealedAnswers.NOT_THE_COMPANION_REASON, outsideContract = true)
            }
            return unopened(road)
        }
        val payload = try {
            synchronized(lock) { m.complete(msg2, nowEpochSeconds()) }
        } catch (e: SessionError.Primitive) {
            throw PhoneSideFault(e)
        } catch (_: SessionError) {
            return unopened(road)
        }
        refusals = 0
        lastResync = CompanionResync.parse(payload)?.also {
            phone { opSeq.adoptCompanionResync(it.executedHw, it.envelopeGen) }
        }
        return null
    }

    /** A handshake the companion refused; over a relay nothing authenticated said so. */
    private fun unopened(road: SealedRoadTransport): SealedOutcome {
        refusals++
        return if (road.road is TaiRoad.Relay) {
            SealedOutcome.Unreachable(road.road, HandshakeUnopenedOverRelay())
        } else {
            SealedOutcome.Refused(road.road, SealedAnswers.BOND_REFUSED_REASON, handshakeRefused = true)
        }
    }

    /** Posts [frame] and settles the reply; null when the session was refused in clear. */
    private suspend fun send(
        m: SessionManager,
        frame: Frame,
        road: SealedRoadTransport,
        timeoutSecs: Long,
        rid: String,
        raw: Boolean,
        onEvent: ((TaiSealedStreamEvent) -> Unit)?,
    ): SealedOutcome? {
        var reply: SealedReply? = null
        var clear: String? = null
        var frames = 0
        val take: (String) -> Unit = { line ->
            val got = try { Frame.parse(line) } catch (_: SessionError) { null }
            if (got == null) {
                clear = line
            } else {
                frames++
                val opened = try {
                    synchronized(lock) { m.onFrame(got, nowEpochSeconds(), book) }
                } catch (_: SessionError.Decrypt) {
                    null
                } catch (_: SessionError.Malformed) {
                    null
                } catch (e: Exception) {
                    throw PhoneSideFault(e)
                }
                val plain = (opened as? SessionOpen.Accepted)?.plaintext
                if (plain != null && onEvent == null) {
                    reply = reply ?: replyOf(rid, plain, raw)
                } else if (plain != null && onEvent != null) {
                    when (val p = TaiSealedStreamFrame.parse(rid, plain)) {
                        is TaiSealedStreamFrame.Parsed.Event -> onEvent(p.event)
                        is TaiSealedStreamFrame.Parsed.Final -> reply = p.reply
                        null -> Unit
                    }
                }
            }
        }
        val answer = if (onEvent == null) {
            road.exchange(SealedDoor.SESSION, frame.encoded(), timeoutSecs)
                .also { if (it is RoadAnswer.Bytes) TaiWireFrameLines.split(it.body).forEach(take) }
        } else {
            synchronized(lock) { m.beginStreamedReceive() }
            try {
                road.exchangeFrames(SealedDoor.SESSION, frame.encoded(), timeoutSecs, take)
            } finally {
                synchronized(lock) { m.endStreamedReceive(book) }
            }
        }
        reply?.let { return SealedOutcome.Reply(it, road.road) }
        return when {
            answer is RoadAnswer.Silence -> SealedOutcome.Silent(road.road, timeoutSecs)
            frames == 0 && clear?.let(::parseObject)?.bool("ok") == false -> null
            frames == 0 -> SealedOutcome.Refused(road.road, SealedAnswers.NOT_THE_COMPANION_REASON, outsideContract = true)
            else -> SealedOutcome.Refused(road.road, UNSETTLED_TEXT, settleFailure = true)
        }
    }

    private fun plaintext(path: String, body: String, rid: String, raw: Boolean): ByteArray {
        val asked = Json.parseToJsonElement(body)
        val sealed = if (!raw) {
            buildJsonObject {
                put("rid", rid)
                put("path", path)
                put("body", asked)
            }
        } else {
            // One op_seq per rid, so every road of one walk carries the same op.
            val seq = lastOp?.takeIf { it.first == rid }?.second ?: opSeq.mintOpSeq().also { lastOp = rid to it }
            JsonObject(asked.jsonObject + mapOf("op_seq" to JsonPrimitive(seq), "rid" to JsonPrimitive(rid)))
        }
        return sealed.toString().toByteArray(Charsets.UTF_8)
    }

    private fun replyOf(rid: String, plaintext: ByteArray, raw: Boolean): SealedReply? {
        if (!raw) return parseReply(rid, plaintext)
        val text = String(plaintext, Charsets.UTF_8)
        return parseObject(text)?.takeIf { it.string("rid") == rid }?.let { SealedReply(200, text) }
    }

    /** Runs a phone-side step; its failure is carried as a [PhoneSideFault]. */
    private inline fun <T> phone(block: () -> T): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw PhoneSideFault(e)
    }

    companion object {
        private const val NO_BOND_KEY_TEXT =
            "this phone holds no sealed key for its companion — forget the companion and pair it again"
        private const val UNSETTLED_TEXT =
            "the companion's sealed reply did not settle into an answer — nothing was accepted"

        /** The reply to a path ask: `{"rid","status","body":{…}}` for this [rid], or null. */
        fun parseReply(rid: String, plaintext: ByteArray): SealedReply? {
            val obj = parseObject(String(plaintext, Charsets.UTF_8)) ?: return null
            if (obj.string("rid") != rid) return null
            val status = obj.int_("status") ?: return null
            val body = obj["body"] as? JsonObject ?: return null
            return SealedReply(status, body.toString())
        }
    }
}
