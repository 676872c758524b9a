package com.pelriren.wallet.ui.tai

import java.util.concurrent.CancellationException

/**
 * Runs one streamed turn over a caller-supplied [post] and maps its events and
 * errors to a [TaiTurnOutcome].
 */
object TaiStreamLeg {

    const val NO_FINAL_EVENT_REASON =
        "the stream ended without a final turn event"
    const val OFF_CONTRACT_REASON =
        "companion replied outside the wire contract"

    /**
     * Returns only after post returns or throws; a stream without a Final event is a bad reply.
     */
    suspend fun turn(
        link: TaiCompanionLink,
        deadlineSecs: Long,
        onDelta: (String) -> Unit,
        onReset: () -> Unit,
        post: suspend ((TaiStreamEvent) -> Unit) -> Unit,
    ): TaiTurnOutcome {
        var final: String? = null
        // Only the first Final counts; deltas and resets arriving after it are ignored.
        val onEvent: (TaiStreamEvent) -> Unit = { ev ->
            when (ev) {
                is TaiStreamEvent.Delta -> if (final == null) onDelta(ev.text)
                is TaiStreamEvent.Reset -> if (final == null) onReset()
                is TaiStreamEvent.Ping -> Unit
                is TaiStreamEvent.Final -> if (final == null) final = ev.body
            }
        }
        return try {
            post(onEvent)
            final?.let(::seal)
                ?: TaiTurnOutcome.BadReply(NO_FINAL_EVENT_REASON)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine is never classified as a turn failure.
            throw e
        } catch (e: Exception) {
            // A final body received before the error still wins.
            final?.let(::seal)
                ?: HttpTaiCompanionClient.classifyTurnFailure(
                    e,
                    (e as? ReplyDeadlineExpired)?.waitedSecs ?: deadlineSecs,
                    link.turnBudgetSecs,
                )
        }
    }

    /** Parses the final body; one outside the wire contract is a bad reply. */
    private fun seal(body: String): TaiTurnOutcome =
        TaiCompanionWire.parseTurnResponse(body)
            ?: TaiTurnOutcome.BadReply("companion replied outside the wire contract")
}
