package com.pelriren.wallet.ui.tai

import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.delay

/**
 * The sealed byte-relay road.
 *
 * Each envelope the phone sends is wrapped into the relay carriage and posted
 * to the companion's mailbox on the relay. The phone then polls the answer
 * side of the mailbox until the reply carrying the same envelope id arrives,
 * with every poll's timeout derived from what is left of the budget.
 */
class RelaySealedRoad(
    private val base: String,
    private val companionId: String,
    private val postToken: String,
    private val transport: TaiPairTransport,
    firstParty: Boolean,
    private val random: SecureRandom = SecureRandom(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) : SealedRoadTransport {

    override val road: TaiRoad = TaiRoad.Relay(base, firstParty = firstParty)

    /** Thrown when the relay refuses a step of the exchange. */
    class MailboxRefused(what: String) : IOException("the relay refused $what")

    override suspend fun exchange(door: SealedDoor, payload: String, timeoutSecs: Long): RoadAnswer {
        val envelopeId = RelayCarriage.mintEnvelopeId(random)
        val bytes = RelayCarriage.wrap(envelopeId, payload, random)
        // The send: one bounded post of the carriage to the companion's inbox.
        val sent = transport.post(
            TaiRelayLaw.inboxUrl(base, companionId),
            bytes.encoded(),
            postToken,
            TaiRelayLaw.POST_TIMEOUT_SECS,
        )
        // A refused ask throws before any polling starts, so no budget is spent.
        if (!TaiRelayLaw.inboxAccepted(sent.body)) throw MailboxRefused("the ask")
        return pollAnswer(envelopeId, timeoutSecs)
    }

    /**
     * Polls the answer side for the reply to [envelopeId]. A failed or expired
     * poll counts as an empty round, and every round is paced to at least a
     * second. Once [timeoutSecs] is spent, the answer is [RoadAnswer.Silence].
     */
    private suspend fun pollAnswer(envelopeId: String, timeoutSecs: Long): RoadAnswer {
        // Built once, so every round re-sends the same ask bytes.
        val askBytes = TaiRelayLaw.answerAskJson(envelopeId)
        val started = nowMillis()
        val budgetMs = timeoutSecs * 1000L
        while (true) {
            // The budget runs from the start of polling, so the inbox post is not charged to it. A
            // zero timeout returns Silence without a single poll.
            val remainingMs = budgetMs - (nowMillis() - started)
            if (remainingMs <= 0L) return RoadAnswer.Silence
            val roundStarted = nowMillis()
            // Rounds up so a partial second still counts. 1500 ms left gives 2, and 1 ms gives 1,
            // never 0 while budget remains.
            val remainingSecs = (remainingMs + 999) / 1000
            val reply = try {
                transport.post(
                    TaiRelayLaw.answerUrl(base, companionId),
                    askBytes,
                    postToken,
                    TaiRelayLaw.pollRoundTimeoutSecs(remainingSecs),
                )
            } catch (e: ReplyDeadlineExpired) {
                // An expired round reads as an empty one, not as the budget spent.
                breathe(roundStarted); continue
            } catch (e: IOException) {
                // A failed poll is a round not heard; the budget simply continues.
                breathe(roundStarted); continue
            }
            when (val round = TaiRelayLaw.parseAnswerRound(reply.body)) {
                TaiRelayLaw.AnswerRound.NothingYet -> breathe(roundStarted)
                TaiRelayLaw.AnswerRound.Refused -> throw MailboxRefused("the answer poll")
                is TaiRelayLaw.AnswerRound.Reply -> {
                    // The reply must answer this very envelope.
                    if (round.envelope.envelopeId != envelopeId) throw MailboxRefused("the correlation")
                    // A reply whose carriage does not open is refused rather than polled again.
                    val opened = round.envelope.payload()
                        ?: throw MailboxRefused("the carriage bytes")
                    return RoadAnswer.Bytes(200, opened)
                }
            }
        }
    }

    // Waits out the rest of the round so polls stay at least a second apart.
    private suspend fun breathe(roundStarted: Long) {
        val spent = nowMillis() - roundStarted
        // A round that took 300 ms sleeps 700 ms, and one over a second sleeps nothing. The sleep
        // can pass the deadline, which the next check turns into Silence.
        if (spent < TaiRelayLaw.MIN_ROUND_MILLIS) sleep(TaiRelayLaw.MIN_ROUND_MILLIS - spent)
    }
}
