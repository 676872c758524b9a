package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wire.InMemoryOpSeqStore
import com.pelriren.wallet.ui.tai.wire.InMemorySessionBookStore
import com.pelriren.wallet.ui.tai.wire.InMemoryStaticKeyVault
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.pelriren.wallet.ui.tai.wire.StaticKeyVault

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fake companion client. The pairing/chat/revoke/dig-deeper/op surface: tests
 * drive it through scripted replies, or, with a [road] wired, through a real
 * [SealedSession] over that road.
 */
class FakeTaiCompanionClient(

    /** When non-null, calls go over the sealed road instead of their scripts.
     *  Default null keeps every call scripted. */
    var road: SealedRoadTransport? = null,
    val staticKeys: StaticKeyVault = InMemoryStaticKeyVault(),
    private val nowEpochSeconds: () -> Long = { 0L },
) : TaiCompanionClient, TaiPairingWire {
    val opSeq = OpSeqCounter(InMemoryOpSeqStore())
    // The session consumes the same opSeq that opCounter() exposes, so sealed ops and callers see
    // one counter.
    val sealed = SealedSession(staticKeys, InMemorySessionBookStore(), opSeq, nowEpochSeconds)
    private val _lastRoad = MutableStateFlow<TaiRoad?>(null)
    /** Which road served the most recent sealed reply; null after a reset. */
    override val lastRoad: StateFlow<TaiRoad?> = _lastRoad.asStateFlow()

    override suspend fun forgetSession(): Boolean {
        // Drop the sealed sessions, then burn the op counter; fails if either refuses.
        val reset = sealed.reset()
        // The burn runs even when reset returned false; both results are only combined at the
        // return, so a failed reset never skips the burn.
        opSeq.burn()
        // Cleared even when reset or burn fails, so lastRoad is null after any forget.
        _lastRoad.value = null
        return reset && opSeq.burnRefused.not()
    }

    val pairPayoutNodeIds = mutableListOf<String?>()
    /**
     * One sealed ask over [road]. The exchange is recorded in [sealedAsks] and
     * the serving road is remembered for [lastRoad].
     */
    private suspend fun askRoad(
        road: SealedRoadTransport,
        path: String,
        body: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
    ): SealedOutcome {
        // Logged before the ask, so refused or failed exchanges still appear in sealedAsks.
        sealedAsks += path to body
        val outcome = sealed.ask(path, body, link, road, timeoutSecs)
        // Only a Reply moves lastRoad; any other outcome keeps the previous road.
        if (outcome is SealedOutcome.Reply) _lastRoad.value = outcome.road
        return outcome
    }

    /** Streaming variant of [askRoad]; [onEvent] sees each delta or reset. */
    private suspend fun askRoadStreaming(
        road: SealedRoadTransport,
        path: String,
        body: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
        onEvent: (TaiSealedStreamEvent) -> Unit,
    ): SealedOutcome {
        sealedAsks += path to body
        val outcome = sealed.askStreaming(path, body, link, road, timeoutSecs, onEvent = onEvent)
        if (outcome is SealedOutcome.Reply) _lastRoad.value = outcome.road
        return outcome
    }

    /** The link the companion bonds for a confirmed pairing. */
    fun bondFor(pending: TaiPendingPairing): TaiCompanionLink = bondFor(pending.exchange)

    // Routes, declaredRouteCount and pairedAt are fixed values; pairedAt ignores nowEpochSeconds.
    // Both static keys are stored hex-encoded.
    fun bondFor(exchange: TaiPairExchange): TaiCompanionLink = TaiCompanionLink(
        endpoint = exchange.payload.endpoint,
        companionId = exchange.payload.companionId,
        deviceId = exchange.deviceId,
        routes = listOf("anthropic:claude-opus-5", "local:stub-echo:v1"),
        labelContract = 2,
        pairedAt = 1_700_000_000L,
        declaredRouteCount = 1,
        companionStaticPub = SessionWire.hex(exchange.companionStaticPub),
        phoneStaticPub = SessionWire.hex(exchange.phoneStaticPub),
    )

    // ── Turn ──────────────────────────────────────────────────────────────────
    data class TurnCall(
        val message: String,
        val system: String?,
        val history: List<TaiWireTurn>,
        val link: TaiCompanionLink,
        val preferRoute: String?,
        val walletCapability: WalletCapability? = null,
        val marketModel: String? = null,
    )

    val turnCalls = mutableListOf<TurnCall>()
    var turnScript: suspend (TurnCall) -> TaiTurnOutcome = defaultTurnScript

    override suspend fun turn(
        message: String, system: String?, history: List<TaiWireTurn>,
        link: TaiCompanionLink, preferRoute: String?, walletCapability: WalletCapability?, marketModel: String?,
    ): TaiTurnOutcome {
        // Recorded before branching, so turnCalls logs road and scripted turns alike.
        val call = TurnCall(message, system, history, link, preferRoute, walletCapability, marketModel)
        turnCalls += call
        // Under a sealed road the turn rides it and the outcome is rendered
        // through SealedAnswers; otherwise the scripted turnScript answers.
        val roadNow = road
        // The var is copied into a local so the null check and the call use the same road even if
        // it is swapped meanwhile.
        if (roadNow == null) return turnScript(call)
        val body = TaiCompanionWire.turnRequestJson(message, system, history, preferRoute, marketModel, walletCapability = walletCapability)
        val windowSecs = TaiTimeouts.turnTimeoutSecs(link)
        // The same window bounds the ask and is handed to SealedAnswers with the link's turn
        // budget.
        return SealedAnswers.turn(askRoad(roadNow, "/v1/turn", body, link, windowSecs), windowSecs, link.turnBudgetSecs)
    }

    // ── Status ───────────────────────────────────────────────────────────────
    val statusCalls = mutableListOf<TaiCompanionLink>()
    var statusScript: suspend (TaiCompanionLink) -> TaiStatusOutcome = defaultStatusScript

    override suspend fun status(link: TaiCompanionLink): TaiStatusOutcome {
        statusCalls += link
        val roadNow = road
        if (roadNow == null) return statusScript(link)
        // Status uses a fixed 20-second window rather than one derived from the link.
        return SealedAnswers.status(askRoad(roadNow, "/v1/status", TaiCompanionWire.statusRequestJson(), link, 20L), link)
    }

    // ── Pairing (scripted outcomes) ─────────────────────────────────────────
    val pairCalls = mutableListOf<TaiPairPayload>()
    val verdictCalls = mutableListOf<Pair<TaiPendingPairing, Boolean>>()

    var handshakeScript: suspend (TaiPairPayload) -> TaiPairOutcome = defaultHandshakeScript
    var verdictScript: suspend (TaiPendingPairing, Boolean) -> TaiVerdictOutcome = { pending, confirm ->
        if (!confirm) TaiVerdictOutcome.Cancelled
        else if (macConfirmed) TaiVerdictOutcome.Paired(bondFor(pending)) else TaiVerdictOutcome.WaitingCompanion
    }
    /** Gates only the fake's default-Paired branch; other verdict outcomes pass. */
    var macConfirmed: Boolean = true


    // Handshake never uses the road. payoutNodeId is logged alongside pairCalls, one entry per
    // call, and deviceName is not kept.
    override suspend fun handshake(payload: TaiPairPayload, deviceName: String, payoutNodeId: String?): TaiPairOutcome {
        pairCalls += payload
        pairPayoutNodeIds += payoutNodeId
        return handshakeScript(payload)
    }

    // Verdict is always scripted, road or not.
    override suspend fun verdict(pending: TaiPendingPairing, confirm: Boolean): TaiVerdictOutcome {
        verdictCalls += pending to confirm
        return verdictScript(pending, confirm)
    }

    // ── Revoke ──────────────────────────────────────────────────────────────
    val revokeCalls = mutableListOf<TaiCompanionLink>()
    var revokeScript: suspend (TaiCompanionLink) -> TaiConfirmOutcome = defaultRevokeScript

    override suspend fun revoke(link: TaiCompanionLink): TaiConfirmOutcome {
        revokeCalls += link
        val r = road
        // No sealed road wired: the scripted confirmation.
        if (r == null) return revokeScript(link)
        val r2 = askRoad(r, "/v1/pair/revoke", "{}", link, 20L)
        // The session is dropped after every road revoke, whatever the outcome, and the reset
        // result is ignored, so a refused revoke still leaves no sealed session.
        sealed.reset(); _lastRoad.value = null
        return SealedAnswers.revoke(r2)
    }

    // ── Streaming turn ──────────────────────────────────────────────────────
    /**
     * One streamTurn() call is one entry; its Delta and Reset events are
     * observer callbacks, not separate entries in this log.
     */
    val streamCalls = mutableListOf<TurnCall>()
    /** Scripted stream events; null → no events. */
    var streamEvents: List<TaiStreamEvent>? = null
    /** Optional scripted failure AFTER the events (mid-stream failure tests). */
    var streamEndError: Exception? = null
    /** Full control over the callback sequence. When non-null it replaces the
     *  streamEvents playback. */
    var streamScript: (suspend (TurnCall, (TaiStreamEvent) -> Unit) -> Unit)? = null

    override suspend fun streamTurn(
        message: String, system: String?, history: List<TaiWireTurn>,
        link: TaiCompanionLink, preferRoute: String?, onDelta: (String) -> Unit, onReset: () -> Unit, walletCapability: WalletCapability?, marketModel: String?,
    ): TaiTurnOutcome {
        val call = TurnCall(message, system, history, link, preferRoute, walletCapability, marketModel)
        streamCalls += call
        // Without a road, streamScript/streamEvents play through TaiStreamLeg;
        // with neither set, the plain turnScript answers.
        val sq = streamScript
        val ev = streamEvents
        val roadNow = road
        // A wired road wins over both scripts; turnScript answers only when the road, streamScript
        // and streamEvents are all null.
        if (sq == null && ev == null && roadNow == null) return turnScript(call)
        if (roadNow != null) {
            val wire = roadNow
            // The stream flag rides the request only when the link declares
            // streaming; otherwise the answer arrives whole.
            val growing = TaiStreamLaw.streamingDeclared(link)
            // stream is 1 when streaming is declared and omitted (null) otherwise.
            val body = TaiCompanionWire.turnRequestJson(
                message, system, history, preferRoute, marketModel,
                stream = if (growing) 1 else null, walletCapability = walletCapability,
            )
            val rpc = TaiTimeouts.turnTimeoutSecs(link)
            val windowSecs = rpc
            val r: SealedOutcome
            if (growing) {
                // Sealed Delta events map to onDelta and Reset to onReset; nothing else reaches
                // the caller until the final outcome.
                r = askRoadStreaming(wire, "/v1/turn", body, link, windowSecs) { event ->
                    when (event) {
                        is TaiSealedStreamEvent.Delta -> onDelta(event.text)
                        TaiSealedStreamEvent.Reset -> onReset()
                    }
                }
            } else {
                r = askRoad(wire, "/v1/turn", body, link, windowSecs)
            }
            return SealedAnswers.turn(r, windowSecs, link.turnBudgetSecs)
        }
        // streamScript takes precedence over streamEvents; streamEndError is thrown only on the
        // events path, after every event has been emitted, and is ignored when streamScript is
        // set.
        return TaiStreamLeg.turn(link, TaiTimeouts.turnTimeoutSecs(link), onDelta, onReset) { emit ->
            if (sq != null) {
                sq(call, emit)
            } else {
                ev.orEmpty().forEach(emit)
                streamEndError?.let { throw it }
            }
        }
    }

    val askCalls = mutableListOf<Pair<String, String>>()
    // The default answers every sealed ask as unreachable, so tests must script a Reply.
    var askScript: suspend (String, String) -> SealedOutcome = defaultAskScript

    // Road asks land in both askCalls and sealedAsks; scripted asks only in askCalls.
    override suspend fun askSealed(path: String, body: String, link: TaiCompanionLink, timeoutSecs: Long): SealedOutcome {
        askCalls += path to body
        val roadNow = road
        if (roadNow != null) return askRoad(roadNow, path, body, link, timeoutSecs)
        return askScript(path, body)
    }

    /**
     * Sealed op ask. On a road it rides the sealed session's op path; without
     * one, [opScript] answers.
     */
    val opCalls = mutableListOf<String>()
    var opScript: suspend (String) -> SealedOutcome = defaultOpScript
    override suspend fun askSealedOp(op: String, link: TaiCompanionLink, timeoutSecs: Long): SealedOutcome {
        opCalls += op
        val roadNow = road
        if (roadNow == null) return opScript(op)
        // Op asks skip askRoad, so they log a placeholder path with the op as body and repeat its
        // lastRoad rule here.
        sealedAsks += "<sealed-op>" to op
        val outcome = sealed.ask("<sealed-op>", op, link, roadNow, timeoutSecs, raw = true)
        if (outcome is SealedOutcome.Reply) _lastRoad.value = outcome.road
        return outcome
    }
    override fun opCounter(): OpSeqCounter = opSeq

    // ── Sealed road ─────────────────────────────────────────────────────────
    /** Every (path, body) sent over the sealed road. */
    val sealedAsks = mutableListOf<Pair<String, String>>()

    // ── Dig deeper ──────────────────────────────────────────────────────────
    /**
     * One dig-deeper submit. The call log shows every submit the client was
     * asked to make.
     */
    data class DigDeeperCall(val question: String, val answerSoFar: String, val budgetSat: Long)
    val digDeeperCalls = mutableListOf<DigDeeperCall>()
    // Every submit's serialized body is captured here, built by
    // TaiDigDeeperWire.submitBody, never by the script.
    val digDeeperBodies = mutableListOf<String>()
    val digDeeperResultCalls = mutableListOf<String>()
    var digDeeperScript: suspend (DigDeeperCall) -> TaiDigDeeperWire.SubmitVerdict = defaultDigDeeperScript
    var digDeeperResultScript: suspend (String) -> TaiDigDeeperWire.PollVerdict? = defaultDigDeeperResultScript

    override suspend fun digDeeper(
        question: String, answerSoFar: String, budgetSat: Long, link: TaiCompanionLink,
    ): TaiDigDeeperWire.SubmitVerdict {
        val call = DigDeeperCall(question, answerSoFar, budgetSat)
        digDeeperCalls += call
        // The body is built and logged before the road check, so digDeeperBodies fills on the
        // scripted path too.
        val body = TaiDigDeeperWire.submitBody(question, answerSoFar, budgetSat)
        digDeeperBodies += body
        val roadNow = road
        if (roadNow == null) return digDeeperScript(call)
        // Dig-deeper submits and polls use a fixed 8-second window.
        val outcome = askRoad(roadNow, "/v1/turn/dig-deeper", body, link, TaiDigDeeperWire.ASK_TIMEOUT_SECS)
        return TaiDigDeeperWire.submit(outcome)
    }

    override suspend fun digDeeperResult(
        escalation: String, link: TaiCompanionLink,
    ): TaiDigDeeperWire.PollVerdict? {
        digDeeperResultCalls += escalation
        val roadNow = road
        if (roadNow == null) return digDeeperResultScript(escalation)
        // A null result body ends the poll as Unknown without sending anything; the escalation is
        // already in digDeeperResultCalls but never reaches sealedAsks.
        val body = TaiDigDeeperWire.resultBody(escalation)
            ?: return TaiDigDeeperWire.PollVerdict.Unknown
        val outcome = askRoad(roadNow, "/v1/turn/dig-deeper/result", body, link, TaiDigDeeperWire.ASK_TIMEOUT_SECS)
        return TaiDigDeeperWire.poll(outcome)
    }

}
