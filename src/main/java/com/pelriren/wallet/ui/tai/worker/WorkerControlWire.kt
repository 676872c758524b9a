package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.SealedOutcome
import com.pelriren.wallet.ui.tai.TaiCompanionLink

/**
 * The wire for the worker's on/off switch. The request names ONLY `op` (and, for
 * `start`, an explicit confirmation) — there is no amount, state, target, or
 * command field.
 */
internal object WorkerControlWire {
    /** The one switch path. */
    const val PATH = "/v1/worker/control"

    /** How long a `status` or `stop` ask waits for the companion's reply. */
    const val TIMEOUT_SECS = 8L

    /** A `start` is given a longer wait than `status` and `stop`. */
    const val START_TIMEOUT_SECS = 15L

    /**
     * The one operation a switch can send. `status` is a read-only reconcile;
     * `start`/`stop` are the writes.
     */
    enum class Op(val wire: String) { STATUS("status"), START("start"), STOP("stop") }

    /**
     * The exact body for [op] — `start` carries an explicit `"confirm": true`,
     * `status` and `stop` carry `op` alone. Null when nothing may be sent (a `start`
     * without [confirmed]) — the caller sends no bytes.
     */
    fun body(op: Op, confirmed: Boolean = false): String? = when (op) {
        // An unconfirmed start yields null, so no request body exists for it. Only the confirmed
        // form carries "confirm": true.
        Op.START -> if (confirmed) """{"op":"start","confirm":true}""" else null
        Op.STATUS, Op.STOP -> """{"op":"${op.wire}"}"""
    }

    /**
     * Sends [op] over [road] and reads what came back. A `start` without
     * [confirmed] sends nothing and reads as [Answer.Dead].
     */
    suspend fun ask(op: Op, confirmed: Boolean, link: TaiCompanionLink, road: WorkerRoad): Answer {
        // A null body returns Dead before the road is touched, so an unconfirmed start never
        // reaches the Mac.
        val body = body(op, confirmed) ?: return Answer.Dead
        // A start waits 15 seconds; status and stop wait 8.
        val timeout = if (op == Op.START) START_TIMEOUT_SECS else TIMEOUT_SECS
        // Only a parseable reply becomes Answered; an unparseable one is BadReply, never a guessed
        // state.
        return when (val outcome = road.ask(PATH, body, link, timeout)) {
            is SealedOutcome.Reply ->
                WorkerControlStatus.parse(outcome.reply.body)?.let { Answer.Answered(it) } ?: Answer.BadReply
            is SealedOutcome.Refused -> when {
                // Order decides overlapping flags. phoneSide wins first, and outsideContract is
                // checked before handshakeRefused. So a refusal flagged both outside-contract and
                // handshake reads BadReply, not BondRefused.
                outcome.phoneSide -> Answer.PhoneRefused
                outcome.outsideContract -> Answer.BadReply
                outcome.handshakeRefused -> Answer.BondRefused
                else -> Answer.BadReply
            }
            is SealedOutcome.Silent, is SealedOutcome.Unreachable -> Answer.Dead
        }
    }

    /** The status from [ask], or null for any answer that is not [Answer.Answered]. */
    suspend fun exchange(op: Op, confirmed: Boolean, link: TaiCompanionLink, road: WorkerRoad): WorkerControlStatus? =
        (ask(op, confirmed, link, road) as? Answer.Answered)?.status

    /**
     * What one asking of the switch came back as. Every answer other than
     * [Answered] leaves the switch off; the distinction is only the reason.
     */
    sealed interface Answer {
        /** The Mac ran the asked op; a reading of what the worker is doing. */
        data class Answered(val status: WorkerControlStatus) : Answer

        /**
         * This phone's own side refused to make the ask, so nothing reached the Mac.
         */
        data object PhoneRefused : Answer

        /**
         * The bonded Mac refused this phone at the handshake — kept apart from [Dead]
         * and [BadReply] because the fix is different: forget the companion and pair
         * again.
         */
        data object BondRefused : Answer

        /**
         * Silent or unreachable, or nothing was sent at all — the worker cannot be
         * proven either way.
         */
        data object Dead : Answer

        /**
         * Something answered, but not as a status this app could parse, or the
         * refusal fell outside the contract. It does not claim the Mac refused the
         * switch. Still off.
         */
        data object BadReply : Answer
    }
}
