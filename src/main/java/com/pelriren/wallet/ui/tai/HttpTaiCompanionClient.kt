package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.net.AppProxy
import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wire.InMemoryOpSeqStore
import com.pelriren.wallet.ui.tai.wire.InMemorySessionBookStore
import com.pelriren.wallet.ui.tai.wire.InMemoryStaticKeyVault
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import com.pelriren.wallet.ui.tai.wire.OpSeqStore
import com.pelriren.wallet.ui.tai.wire.SessionBookStore
import com.pelriren.wallet.ui.tai.wire.StaticKeyVault

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Companion client over HTTP. Sealed asks go over the LAN road first and, when that road is
 * unreachable, over each relay road in turn; pairing is delegated to [NoisePairingWire].
 */
class HttpTaiCompanionClient(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val deviceIdFactory: () -> String = { UUID.randomUUID().toString() },
    /** The turn deadline, in seconds, for a link. */
    private val turnDeadlineSecs: (TaiCompanionLink) -> Long = { link ->
        TaiTimeouts.turnTimeoutSecs(link)
    },
    private val staticKeys: StaticKeyVault = InMemoryStaticKeyVault(),
    sessionStore: SessionBookStore = InMemorySessionBookStore(),
    opSeqStore: OpSeqStore = InMemoryOpSeqStore(),
    /** The relay road URLs tried after the LAN road is unreachable. */
    private val relayRoads: (TaiCompanionLink) -> List<String> = { link -> TaiRelayLaw.roads(link) },
    /** The sleep the relay roads use between attempts. */
    private val relaySleep: suspend (Long) -> Unit = { ms -> delay(ms) },
    /** The wallet op counter, shared with the sealed session. */
    private val opCounter: OpSeqCounter = OpSeqCounter(opSeqStore),
    /** Receives the relay hint of a reply accepted over a relay road. */
    private val onRelayDiscovered: (String) -> Unit = {},
) : TaiCompanionClient, TaiPairingWire {
    /** The HTTP transport used by the LAN road, the relay roads and pairing. */
    private val socket: TaiPairTransport = object : TaiPairTransport {
        override suspend fun post(url: String, body: String, bearer: String?, timeoutSecs: Long) =
            postWithStatus(url, body, bearer, timeoutSecs)
        override suspend fun postFrames(url: String, body: String, timeoutSecs: Long, onFrame: (String) -> Unit) =
            postFramesWithStatus(url, body, timeoutSecs, onFrame)
    }
    // One instance serves every rid minted by this client.
    private val random = SecureRandom()

    private val sealed = SealedSession(
        staticKeys, sessionStore, opCounter, nowEpochSeconds,
    )
    // The revoke rides a session of its own: an ask refused once the companion dropped the bond
    // resets [sealed], and must not wipe the session the revoke's answer opens on.
    private val pairing = NoisePairingWire(
        transport = socket, staticKeys = staticKeys, deviceIdFactory = deviceIdFactory,
        nowEpochSeconds = nowEpochSeconds,
    )

    /** The road the most recent accepted reply rode; cleared by [revoke] and [forgetSession]. */
    private val _lastRoad = MutableStateFlow<TaiRoad?>(null)
    override val lastRoad: StateFlow<TaiRoad?> = _lastRoad.asStateFlow()

    /** The contract generation of the last session resync, if any. */
    val lastResyncContractGeneration: String?
        get() = sealed.lastResync?.contractGeneration

    override suspend fun turn(
        message: String,
        system: String?,
        history: List<TaiWireTurn>,
        link: TaiCompanionLink,
        preferRoute: String?,
        walletCapability: WalletCapability?,
        marketModel: String?,
    ): TaiTurnOutcome {
        val laneJson = TaiCompanionWire.turnRequestJson(
            message, system, history, preferRoute, marketModel, walletCapability = walletCapability,
        )
        val deadline = turnDeadlineSecs(link)
        return SealedAnswers.turn(
            askOverRoads(TURN_PATH, laneJson, link, deadline),
            deadline,
            link.turnBudgetSecs,
        )
    }

    override suspend fun status(link: TaiCompanionLink): TaiStatusOutcome {
        val laneJson = TaiCompanionWire.statusRequestJson()
        // Status asks always use a fixed 20 s deadline, whatever the link.
        return SealedAnswers.status(askOverRoads(STATUS_PATH, laneJson, link, 20), link)
    }

    /**
     * Asks over the LAN road first, then, when the LAN road is unreachable for a reason other
     * than the reply deadline, over each relay road in order. A streamed ask sends [lanBody] over
     * the LAN road only; relay roads always get the one-shot [body].
     */
    private suspend fun askOverRoads(
        path: String,
        body: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
        lanBody: String = body,
        raw: Boolean = false,
        onEvent: ((TaiSealedStreamEvent) -> Unit)? = null,
    ): SealedOutcome {
        // A link without a session URL is not contacted at all.
        if (TaiEndpointLaw.bondUrl(link, "/v2/session") == null) {
            // A missing session URL is reported as a LAN failure, before any rid is minted.
            return SealedOutcome.Unreachable(TaiRoad.Lan, BadCompanionEndpoint(link.endpoint))
        }
        // One rid for the whole walk: the LAN road and every relay road.
        val rid = RelayCarriage.mintRid(random)
        val lan = LanSealedRoad(link, socket)
        // Only the LAN road can stream; the streamed body goes there alone.
        var outcome = if (onEvent != null) {
            sealed.askStreaming(path, lanBody, link, lan, timeoutSecs, rid = rid, onEvent = onEvent)
        } else {
            sealed.ask(path, body, link, lan, timeoutSecs, rid = rid, raw = raw)
        }
        if (outcome is SealedOutcome.Reply) {
            // The last road changes only on an accepted reply; failures leave it as it was.
            _lastRoad.value = outcome.road
            return outcome
        }
        // A LAN reply deadline ends the walk here: no relay road is tried and no Reset is sent, so
        // streamed deltas stay valid.
        if (outcome is SealedOutcome.Unreachable && outcome.cause !is ReplyDeadlineExpired) {
            // Anything already streamed to the caller is void.
            onEvent?.invoke(TaiSealedStreamEvent.Reset)
            // A known clock skew ends the walk before any relay road is tried.
            TaiRelayLaw.skewSentence(link)?.let {
                // A skew is reported on the LAN road, replacing the LAN road's own failure.
                return SealedOutcome.Unreachable(TaiRoad.Lan, RelaySkew(it))
            }
            // A companion id of the wrong shape skips every relay road and keeps the LAN outcome.
            if (!TaiRelayLaw.companionIdShapeOk(link.companionId)) return outcome
            val root = TaiRelayBearer.root(staticKeys, link)
                ?: return outcome    // no bearer: the LAN outcome stands
            // The token must be derived before the root is wiped on the next line.
            val token = TaiRelayBearer.postToken(root, link.companionId)
            root.fill(0)    // wipe the bearer root once the token is derived
            val lanFailure = outcome
            // Relay roads are tried in the order the list gives them.
            for (relayUrl in relayRoads(link)) {
                val road = RelaySealedRoad(
                    base = relayUrl,
                    companionId = link.companionId,
                    postToken = token,
                    transport = socket,
                    firstParty = relayUrl == TaiRelayLaw.FIRST_PARTY_RELAY_URL,
                    sleep = relaySleep,
                )
                // Relay roads use the plain ask even for a streamed turn. Deltas were already
                // voided by the Reset above, so a relay reply arrives whole.
                outcome = sealed.ask(path, body, link, road, timeoutSecs, rid = rid, raw = raw)
                if (outcome is SealedOutcome.Reply) {
                    _lastRoad.value = outcome.road
                    // Only a reply accepted over a relay road can report a relay hint.
                    TaiRelayLaw.relayDiscovery(outcome, link)?.let { onRelayDiscovered(it) }
                    return outcome
                }
                if (outcome is SealedOutcome.Refused || outcome is SealedOutcome.Silent) {
                    // The companion answered: the walk ends here.
                    return outcome
                }
                // Still unreachable: try the next road.
            }
            // Every relay road was unreachable: the LAN road's failure is reported.
            if (outcome is SealedOutcome.Unreachable && outcome.road is TaiRoad.Relay) return lanFailure
        }
        // Reached on a LAN deadline expiry, on LAN Refused or Silent, or when there are no relay
        // roads. With no relay roads the LAN failure is returned unchanged.
        return outcome
    }

    /** POST on the io dispatcher with a 20 s connect timeout and a read timeout of [timeoutSecs].
     *  Returns the status and the capped body; a read timeout throws [ReplyDeadlineExpired], any
     *  other socket failure, a connect timeout included, stays a plain IO exception. */
    private suspend fun postWithStatus(url: String, json: String, bearer: String?, timeoutSecs: Long): TaiPairReply =
        withContext(io) {
            val conn = AppProxy.open(URL(url))
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                // Redirects are never followed.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 20_000
                // Milliseconds are narrowed to Int, so deadlines above 2,147,483 s wrap; 20 s
                // becomes 20_000 ms. A timeout of 0 s gives a read timeout of 0, which
                // HttpURLConnection treats as no read timeout at all.
                conn.readTimeout = (timeoutSecs * 1000L).toInt()
                conn.setRequestProperty("Content-Type", "application/json")
                // The header is omitted entirely when no bearer is given.
                if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
                try { conn.connect() } catch (e: SocketTimeoutException) { throw IOException(e) }
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // errorStream can be null for a 4xx/5xx reply. The fallback inputStream then
                // throws, which surfaces as a plain IO failure.
                val stream = if (code >= 400) (conn.errorStream ?: conn.inputStream) else conn.inputStream
                val body = stream.use { readCapped(it) }
                TaiPairReply(code, body)
            } catch (e: SocketTimeoutException) {
                // Keeps the socket exception as the cause and turns a timeout into the type
                // callers use to tell a deadline from other failures.
                throw ReplyDeadlineExpired(timeoutSecs).also { it.initCause(e) }
            } finally {
                // Runs on every path, including a thrown timeout or a size-cap failure.
                conn.disconnect()
            }
        }

    /**
     * Streams a turn when the link declares streaming; otherwise falls back to [turn]. The LAN
     * road gets the streamed ask, and [onReset] fires when earlier deltas are void.
     */
    override suspend fun streamTurn(
        message: String,
        system: String?,
        history: List<TaiWireTurn>,
        link: TaiCompanionLink,
        preferRoute: String?,
        onDelta: (String) -> Unit,
        onReset: () -> Unit,
        walletCapability: WalletCapability?,
        marketModel: String?,
    ): TaiTurnOutcome {
        if (!TaiStreamLaw.streamingDeclared(link)) {
            // The fallback never calls onDelta or onReset; the whole answer comes back in the
            // outcome.
            return turn(message, system, history, link, preferRoute, walletCapability, marketModel)
        }
        val laneJson = TaiCompanionWire.turnRequestJson(
            message, system, history, preferRoute, marketModel, walletCapability = walletCapability,
        )
        // Two bodies are built. The stream body goes to the LAN road, and the plain one is kept
        // for relay roads.
        val streamJson = TaiCompanionWire.turnRequestJson(
            message, system, history, preferRoute, marketModel, stream = STREAM_ASK, walletCapability = walletCapability,
        )
        val deadline = turnDeadlineSecs(link)
        // Only Delta and Reset reach the caller's callbacks.
        val forward: (TaiSealedStreamEvent) -> Unit = {
            when (it) {
                is TaiSealedStreamEvent.Delta -> onDelta(it.text)
                TaiSealedStreamEvent.Reset -> onReset()
            }
        }
        return SealedAnswers.turn(
            askOverRoads(TURN_PATH, laneJson, link, deadline, streamJson, onEvent = forward),
            deadline,
            link.turnBudgetSecs,
        )
    }

    /**
     * POST whose reply is read as newline-separated frames, each handed to [onFrame].
     * Returns the HTTP status; a read timeout throws [ReplyDeadlineExpired].
     */
    private suspend fun postFramesWithStatus(
        url: String,
        body: String,
        timeoutSecs: Long,
        onFrame: (String) -> Unit,
    ): Int = withContext(io) {
        val conn = AppProxy.open(URL(url))
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            // Same posture as [postWithStatus]: redirects are never followed.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20_000
            conn.readTimeout = (timeoutSecs * 1000L).toInt()
            conn.setRequestProperty("Content-Type", "application/json")
            // Frame posts never carry an Authorization header.
            try { conn.connect() } catch (e: SocketTimeoutException) { throw IOException(e) }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code >= 400) (conn.errorStream ?: conn.inputStream) else conn.inputStream
            // The size cap and the deadline hold across the whole response.
            stream.use { ins -> readFramesCapped(ins, timeoutSecs, onFrame = onFrame) }
            code
        } catch (e: SocketTimeoutException) {
            throw ReplyDeadlineExpired(timeoutSecs).also { it.initCause(e) }
        } finally {
            conn.disconnect()
        }
    }

    /** Delegates to the shared [NoisePairingWire]. */
    override suspend fun handshake(
        payload: TaiPairPayload,
        deviceName: String,
        payoutNodeId: String?,
    ): TaiPairOutcome = pairing.handshake(payload, deviceName, payoutNodeId)

    /** Delegates to the shared [NoisePairingWire]. */
    override suspend fun verdict(pending: TaiPendingPairing, confirm: Boolean): TaiVerdictOutcome =
        pairing.verdict(pending, confirm)

    /** Revokes through [NoisePairingWire] and clears the last road. */
    override suspend fun revoke(link: TaiCompanionLink): TaiConfirmOutcome =
        pairing.revoke(link).also { _lastRoad.value = null }

    /** Resets the sealed session and burns the op counter. True only if both succeeded. */
    override suspend fun forgetSession(): Boolean {
        val forgotten = sealed.reset()
        // The burn runs even when the reset failed, and the last road is cleared either way.
        opCounter.burn()
        _lastRoad.value = null
        // False if either the reset failed or the burn was refused.
        return forgotten && !opCounter.burnRefused
    }

    /** A sealed ask over the same road walk as the turns. */
    override suspend fun askSealed(
        path: String,
        body: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
    ): SealedOutcome = askOverRoads(path, body, link, timeoutSecs)

    /** A raw sealed op over the same road walk. */
    override suspend fun askSealedOp(op: String, link: TaiCompanionLink, timeoutSecs: Long): SealedOutcome =
        askOverRoads("<sealed-op>", op, link, timeoutSecs, raw = true)

    override fun opCounter(): com.pelriren.wallet.ui.tai.wire.OpSeqCounter = opCounter

    /** Submits a dig-deeper request over the road walk. */
    override suspend fun digDeeper(
        question: String,
        answerSoFar: String,
        budgetSat: Long,
        link: TaiCompanionLink,
    ): TaiDigDeeperWire.SubmitVerdict =
        TaiDigDeeperWire.submit(
            askOverRoads(
                "/v1/turn/dig-deeper",
                TaiDigDeeperWire.submitBody(question, answerSoFar, budgetSat),
                link, 8,
            ),
        )

    /** Polls for a dig-deeper result over the road walk. */
    override suspend fun digDeeperResult(
        escalation: String,
        link: TaiCompanionLink,
    ): TaiDigDeeperWire.PollVerdict? {
        // A null request body means there is nothing to poll, and no road is contacted.
        val collectJson = TaiDigDeeperWire.resultBody(escalation)
            ?: return TaiDigDeeperWire.PollVerdict.Unknown    // nothing to collect
        return TaiDigDeeperWire.poll(
            askOverRoads(
                "/v1/turn/dig-deeper/result",
                collectJson,
                link, 8,
            ),
        )
    }

    // Carries the skew sentence as its message so it reads as an unreachable cause.
    class RelaySkew(sentence: String) : IOException(sentence)

    companion object {
        /** Cap on a reply body, in bytes. */
        const val MAX_RESPONSE_BYTES = 1_048_576

        const val STATUS_PATH = "/v1/status"
        const val TURN_PATH = "/v1/turn"
        /** The `stream` value sent to ask for a streamed reply. */
        const val STREAM_ASK = 1

        private const val NEWLINE_BYTE = '\n'.code.toByte()

        /** Reads the reply frame by frame, with [totalDeadlineSecs] held across the whole read
         *  and the size cap counted across the whole response. */
        internal fun readFramesCapped(
            stream: java.io.InputStream,
            totalDeadlineSecs: Long,
            nowNanos: () -> Long = System::nanoTime,
            onFrame: (String) -> Unit,
        ) {
            val started = nowNanos()
            // A negative deadline counts as 0, which expires at the first check. 30 s becomes
            // 30_000_000_000 ns.
            val deadlineNanos = totalDeadlineSecs.coerceAtLeast(0) * 1_000_000_000L
            // Measured as a nanoTime difference, so wall-clock changes do not move it. It is
            // checked only between reads; a blocked read is bounded by the socket read timeout.
            fun expired() = nowNanos() - started >= deadlineNanos
            val acc = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                if (expired()) throw ReplyDeadlineExpired(totalDeadlineSecs)
                val n = stream.read(buf)
                if (n < 0) break
                total += n
                // The count includes newline bytes. Frames from earlier chunks have already been
                // handed out when this throws, but none from the oversized chunk have.
                if (total > MAX_RESPONSE_BYTES) throw ResponseTooLarge()
                // Checked again after the read so a chunk that arrived past the deadline is never
                // delivered.
                if (expired()) throw ReplyDeadlineExpired(totalDeadlineSecs)
                for (i in 0 until n) {
                    // Splitting on the raw byte is sound for UTF-8, because 0x0A never occurs
                    // inside a multi-byte sequence.
                    if (buf[i] == NEWLINE_BYTE) acc.flushFrames(onFrame) else acc.write(buf[i].toInt())
                }
            }
            acc.flushFrames(onFrame)    // a final frame without its newline is still a frame
        }

        /** Hands the buffered bytes to [onFrame] as frames, then clears the buffer. */
        private fun java.io.ByteArrayOutputStream.flushFrames(onFrame: (String) -> Unit) {
            // Consecutive newlines leave the buffer empty, so blank lines never become frames.
            if (size() == 0) return
            // The buffer is decoded as a whole, so a character spanning two reads is not split.
            for (frame in TaiWireFrameLines.split(toString(Charsets.UTF_8.name()))) onFrame(frame)
            reset()
        }

        /** Read a stream to a String, throwing [ResponseTooLarge] past the cap. Pairs with
         *  [MAX_RESPONSE_BYTES]. */
        internal fun readCapped(stream: java.io.InputStream): String {
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                // Checked before writing, so exactly 1,048,576 bytes is accepted and 1,048,577
                // throws.
                if (out.size() + n > MAX_RESPONSE_BYTES) throw ResponseTooLarge()
                out.write(buf, 0, n)
            }
            // Decoded once at the end so a multi-byte character split across two reads stays
            // intact.
            return out.toString(Charsets.UTF_8.name())
        }

        /**
         * Maps a turn failure to its outcome. A [ReplyDeadlineExpired] becomes
         * [TaiTurnOutcome.TimedOut] after [waitedSecs]; an oversized reply becomes
         * [TaiTurnOutcome.BadReply]; any other failure is [TaiTurnOutcome.Unreachable].
         */
        internal fun classifyTurnFailure(
            e: Exception,
            waitedSecs: Long,
            declaredBudgetSecs: Long?,
        ): TaiTurnOutcome = when (e) {
            is ReplyDeadlineExpired -> TaiTurnOutcome.TimedOut(waitedSecs, declaredBudgetSecs)
            // An oversized reply is "the companion answered something unusable", not "silent".
            is ResponseTooLarge -> TaiTurnOutcome.BadReply(e.message ?: "response too large")
            else -> TaiTurnOutcome.Unreachable(e.message ?: e.javaClass.simpleName)
        }
    }
}
