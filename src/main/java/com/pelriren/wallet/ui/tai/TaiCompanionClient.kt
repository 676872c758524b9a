package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import kotlinx.coroutines.flow.StateFlow

/**
 * The companion client seam the chat screens drive: plain and streaming turns, the status probe,
 * and the sealed clearnet roads.
 */
interface TaiCompanionClient {
    /**
     * One turn to the companion.
     *
     * @param message what the user just typed.
     * @param system the rendered memory block ([TaiMemoryBlock]).
     * @param history the earlier completed exchanges ([TaiWireTurn], oldest → newest).
     * @param link the shared companion link.
     * @param preferRoute which compute route this turn wants, or null for the node's default.
     * @param walletCapability the live-wallet capability for this turn, or null for none.
     * @param marketModel the per-cell model override, or null to omit it.
     */
    suspend fun turn(
        message: String,
        system: String?,
        history: List<TaiWireTurn>,
        link: TaiCompanionLink,
        preferRoute: String? = null,
        walletCapability: WalletCapability? = null,
        marketModel: String? = null,
    ): TaiTurnOutcome

    /**
     * The streaming turn. Same contract as [turn].
     *
     * - [onDelta] receives the accumulated reply so far.
     * - [onReset] fires when what [onDelta] showed is invalidated.
     * - Implementations without a stream road fall back to [turn] and emit nothing (the default below).
     */
    suspend fun streamTurn(
        message: String,
        system: String?,
        history: List<TaiWireTurn>,
        link: TaiCompanionLink,
        preferRoute: String? = null,
        onDelta: (String) -> Unit,
        onReset: () -> Unit,
        walletCapability: WalletCapability? = null,
        marketModel: String? = null,
    ): TaiTurnOutcome = turn(message, system, history, link, preferRoute, walletCapability, marketModel)

    /**
     * The companion status probe.
     */
    suspend fun status(link: TaiCompanionLink): TaiStatusOutcome

    /**
     * The sealed clearnet road at [path]. Returns a settled [SealedOutcome] value.
     *
     * This interface default carries no sealed road, so it answers [SealedOutcome.Unreachable].
     */
    suspend fun askSealed(
        path: String,
        body: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
    ): SealedOutcome = SealedOutcome.Unreachable(
        road = TaiRoad.Lan,
        cause = UnsupportedOperationException("this client carries no sealed road for $path"),
    )

    /**
     * The sealed op road for [op]. This interface default carries no such road, so it answers
     * [SealedOutcome.Unreachable].
     */
    suspend fun askSealedOp(
        op: String,
        link: TaiCompanionLink,
        timeoutSecs: Long,
    ): SealedOutcome = SealedOutcome.Unreachable(
        road = TaiRoad.Lan,
        cause = UnsupportedOperationException("this client carries no sealed op road"),
    )

    /**
     * Submits a dig-deeper escalation over [askSealed] and reads the reply through
     * [TaiDigDeeperWire.submit].
     */
    suspend fun digDeeper(
        question: String,
        answerSoFar: String,
        budgetSat: Long,
        link: TaiCompanionLink,
    ): TaiDigDeeperWire.SubmitVerdict = TaiDigDeeperWire.submit(
        askSealed("/v1/turn/dig-deeper", TaiDigDeeperWire.submitBody(question, answerSoFar, budgetSat), link, TaiDigDeeperWire.ASK_TIMEOUT_SECS),
    )

    /**
     * Polls the escalation's result through [TaiDigDeeperWire.poll]. When no result body can be built
     * for [escalation], answers `Unknown` without a send.
     */
    suspend fun digDeeperResult(
        escalation: String,
        link: TaiCompanionLink,
    ): TaiDigDeeperWire.PollVerdict? {
        // A null body returns before askSealed, so no request goes out and the 8-second timeout is
        // never waited on.
        val body = TaiDigDeeperWire.resultBody(escalation) ?: return TaiDigDeeperWire.PollVerdict.Unknown
        // Uses the same 8-second timeout as the submit in digDeeper. A seam that keeps the default
        // askSealed hands poll an Unreachable outcome without any network call.
        return TaiDigDeeperWire.poll(askSealed("/v1/turn/dig-deeper/result", body, link, TaiDigDeeperWire.ASK_TIMEOUT_SECS))
    }

    /**
     * Forgets the paired session at the node. This interface default has no remote leg and reports true.
     */
    suspend fun forgetSession(): Boolean = true

    /**
     * The op-seq counter this seam mints with, or null when it mints none.
     */
    fun opCounter(): OpSeqCounter? = null

    companion object {
        const val SEALED_OP_LABEL: String = "<sealed-op>"
    }

    /**
     * The road the last turn rode; null by default.
     */
    val lastRoad: StateFlow<TaiRoad?> get() = NO_ROAD
}
