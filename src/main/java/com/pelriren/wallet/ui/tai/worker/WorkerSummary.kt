package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.parseObject
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * The agent's own, self-reported worker summary, parsed STRICT out of a status body.
 *
 * The body is UNTRUSTED, so [parse] gates size FIRST, reads every value through
 * [WireNumbers], and returns `null` when the body is oversized, not a JSON object,
 * or not `ok`. A single missing or ill-typed field falls back to its default
 * instead of condemning the whole summary.
 */
data class WorkerSummary(
    /** Whether the agent reports a worker ledger. An absent or ill-typed key
     *  reads as false. */
    val workerLedgerSeen: Boolean,
    /** Cumulative jobs that SETTLED end to end. */
    val jobsSettled: Long,
    /** Jobs the worker refused. */
    val jobsRefused: Long,
    /** Jobs that failed. */
    val jobsFailed: Long,
    /** Gross sat earned to date. */
    val earnedSat: Long,
    /** Sat paid out to date. */
    val paidOutSat: Long,
    /** Fees paid on payouts. */
    val payoutFeesSat: Long,
    /** Payout sat the books could not reconcile. */
    val unreconciledPayoutSat: Long,
    /** Settled revenue awaiting sweep. */
    val unsweptSat: Long,
    /** Cumulative spend, in USD. */
    val spentUsdTotal: Double,
    /** Timestamp of the newest counted job. */
    val lastJobTs: Long,
    /** Timestamp of the newest payout. */
    val lastPayoutTs: Long,
    /** The newest payout's requested amount. */
    val payoutRequestSat: Long,
    /** Why the newest payout was refused, or null when none is reported. */
    val lastPayoutRefusalCode: String?,
    /** Timestamp of that refusal, 0 when none yet. */
    val lastPayoutRefusalTs: Long,
    /** The amount that came with that refusal, 0 when none. */
    val lastPayoutRefusalSat: Long,
    /** Remaining envelope msat, or null when not reported. */
    val envelopeRemainingMsat: Long?,
    /** Timestamp of the latest envelope push, or null when not reported. */
    val envelopePushedTs: Long?,
    /** Jobs refused by the worker's envelope guard. */
    val jobsRefusedEnvelope: Long,
    /** The node id payouts are bound to, lower-cased, or null when absent or
     *  not shaped like a node id. */
    val payoutBoundNodeId: String?,
    /** The payout binding is known but its destination is lost. */
    val payoutBindingLost: Boolean,
    /** The worker node's network, or null when not reported. */
    val workerNetwork: String?,
    /** Cumulative msat this node hired others for; absence answers 0. */
    val hiredMsatTotal: Long = 0L,
    /** Whether this agent can hire at all. Only a literal `true` counts;
     *  absent or ill-typed reads as false ("not configured"). */
    val buyerConfigured: Boolean = false,
    /** The offer-loss counters: the total, and the declined and timed-out parts. */
    val offersLost: Long = 0L,
    val offersLostDeclined: Long = 0L,
    val offersLostTimeout: Long = 0L,
    /** The newest offer-loss word, kept only when it is one of
     *  [OFFER_LOSS_WORDS]. */
    val lastOfferLostBy: String? = null,
    val lastOfferLostTs: Long = 0L,
    /** Deferred jobs, as the agent reports them. */
    val jobsDeferred: Long = 0L,
    /** Jobs won but left unpaid; null = not reported, never zero. */
    val jobsWonUnpaid: Long? = null,
    /** The cause of the newest won-but-unpaid job, or null. */
    val lastWonUnpaidBy: UnpaidCause? = null,
    /** Sat held back from payout; 0 when absent. */
    val payoutHeldSat: Long = 0L,
    /** The worker's payout floor; null when absent or not positive. */
    val payoutFloorSat: Long? = null,
    /** Whether the body carries the `payout_floor_sat` key at all, whatever
     *  its value. */
    val declaresPayoutFloor: Boolean = false,
    /** Refusals of unpayable jobs and their cause; an unknown or absent cause
     *  reads as null. */
    val unpayableRefusals: Long = 0L,
    val unpayableCause: UnpayableCause? = null,
    /** The P&L circuit breaker — three-valued: null means the node did not
     *  report it, which is not the same as not tripped. */
    val pnlBreakerTripped: Boolean? = null,
    /** Start of the P&L window, or null when absent or not positive. */
    val pnlSince: Long? = null,
    /** Whether a payout binding is required; false when absent. */
    val payoutBindingRequired: Boolean = false,
) {
    /** Only a CONFIRMED `true` counts as tripped; false and unreported are
     *  both silence. */
    val pnlBreakerStanding: Boolean get() = pnlBreakerTripped == true

    /** The number we HEADLINE as "jobs won": the settled-job count. */
    val wonJobs: Long get() = jobsSettled

    /**
     * THE HELD PAYDAY as (held sat, floor sat), or null unless both the held
     * amount and the floor are positive.
     */
    val standingHeldPayday: Pair<Long, Long>? get() {
        // An absent or non-positive floor was already turned into null by [parse].
        val floor = payoutFloorSat ?: return null
        // A null floor has already returned, so this guards zero and negatives. Held 500 with
        // floor 1000 yields (500, 1000); held 0 yields null whatever the floor.
        if (floor <= 0L || payoutHeldSat <= 0L) return null
        // The held amount comes first and the floor second.
        return payoutHeldSat to floor
    }

    /** The standing payout refusal as (code, sat), or null: a refusal with no
     *  timestamp, or one older than the last payout, is not standing. */
    val standingRefusal: Pair<String, Long>? get() {
        // With no refusal code there is nothing standing, whatever the timestamp says.
        val code = lastPayoutRefusalCode ?: return null
        // A refusal needs a positive timestamp no older than the last payout. Equal timestamps
        // still stand: refusal ts 100 with payout ts 100 is standing, but payout ts 101 clears it.
        if (lastPayoutRefusalTs <= 0L || lastPayoutRefusalTs < lastPayoutTs) return null
        // The paired sat may be 0 when the refusal carried no amount.
        return code to lastPayoutRefusalSat
    }

    /**
     * THE LAST WORDED offer loss as (word, timestamp), or null — a word alone
     * proves no act, so no timestamp ⇒ no line.
     */
    val lastWordedLoss: Pair<String, Long>? get() {
        // Only words in [OFFER_LOSS_WORDS] survive [parse], so any word here is one of those.
        val word = lastOfferLostBy ?: return null
        // A kept word with timestamp 0 is dropped, so a word never surfaces without a time.
        if (lastOfferLostTs <= 0L) return null
        // The timestamp returned is always positive.
        return word to lastOfferLostTs
    }

    /** [jobsWonUnpaid] when positive, otherwise null. */
    val standingUnpaidWins: Long? get() = jobsWonUnpaid?.takeIf { it > 0L }

    /** The unpayable refusal count with its cause, or null when the count is
     *  zero — a zero count proves nothing, so no bare cause is ever returned. */
    val standingUnpayable: Pair<Long, UnpayableCause?>? get() {
        // A zero count returns null even when a cause was parsed. A positive count may still pair
        // with a null cause when the cause was unknown or absent.
        val n = unpayableRefusals.takeIf { it > 0L } ?: return null
        // The cause is passed through as-is and may be null.
        return n to unpayableCause
    }

    /**
     * [parse] and the key names live here so that readers of the body share one spelling of each
     * key.
     */
    companion object {
        /** Hard cap on the read body; anything bigger is not the contract we speak. */
        const val MAX_BYTES = 64 * 1024

        /**
         * These wire key names are the contract with the agent. Renaming a value here changes
         * which key [parse] reads, and absent keys silently fall back to defaults rather than
         * failing.
         */
        const val PAYOUT_HELD_SAT_KEY = "payout_held_sat"
        const val PAYOUT_FLOOR_SAT_KEY = "payout_floor_sat"
        const val HIRED_MSAT_TOTAL_KEY = "hired_msat_total"
        const val BUYER_CONFIGURED_KEY = "buyer_configured"
        const val OFFERS_LOST_KEY = "offers_lost"
        const val JOBS_DEFERRED_KEY = "jobs_deferred"
        const val UNPAYABLE_REFUSALS_KEY = "unpayable_refusals"
        const val UNPAYABLE_CAUSE_KEY = "unpayable_cause"
        const val PNL_24H_USD_KEY = "pnl_24h_usd"
        const val PNL_BREAKER_TRIPPED_KEY = "pnl_breaker_tripped"
        const val PNL_SINCE_KEY = "pnl_since"

        /** The offer-loss words [parse] keeps; any other word is dropped. */
        val OFFER_LOSS_WORDS = setOf("declined", "timeout")

        fun parse(body: String): WorkerSummary? {
            // Returns null for the whole summary only when the body is oversized, is not a JSON
            // object, or is not `ok`. Past those three gates every field falls back on its own.
            if (body.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return null
            // Any JSON that is not an object (an array, a bare value or malformed text) yields
            // null here.
            val status = parseObject(body) ?: return null
            // Only a literal `true` passes. A false, absent or ill-typed `ok` rejects the entire
            // body rather than defaulting a field.
            if (WireNumbers.bool(status["ok"]) != true) return null
            // Read once into a local and passed through. Absent or ill-typed values collapse to
            // false, meaning "not configured".
            val buyerConfigured = WireNumbers.bool(status[BUYER_CONFIGURED_KEY]) ?: false
            // Arguments are passed by name, so their order here is free. Fields not reported by
            // the body take their per-field defaults.
            return WorkerSummary(
                workerLedgerSeen = WireNumbers.bool(status["worker_ledger_seen"]) ?: false,
                jobsSettled = u64Or0(status, "jobs_settled"),
                jobsRefused = u64Or0(status, "jobs_refused"),
                jobsFailed = u64Or0(status, "jobs_failed"),
                earnedSat = u64Or0(status, "earned_sat"),
                paidOutSat = u64Or0(status, "paid_out_sat"),
                payoutFeesSat = u64Or0(status, "payout_fees_sat"),
                unreconciledPayoutSat = u64Or0(status, "unreconciled_payout_sat"),
                unsweptSat = u64Or0(status, "unswept_sat"),
                spentUsdTotal = WireNumbers.usd(status["spent_usd_total"]),
                lastJobTs = u64Or0(status, "last_job_ts"),
                lastPayoutTs = u64Or0(status, "last_payout_ts"),
                payoutRequestSat = u64Or0(status, "payout_request_sat"),
                lastPayoutRefusalCode = WireNumbers.label(status["last_payout_refusal_code"], 32),
                lastPayoutRefusalTs = u64Or0(status, "last_payout_refusal_ts"),
                lastPayoutRefusalSat = u64Or0(status, "last_payout_refusal_sat"),
                envelopeRemainingMsat = WireNumbers.whole(status["envelope_remaining_msat"]),
                envelopePushedTs = WireNumbers.whole(status["envelope_pushed_ts"]),
                jobsRefusedEnvelope = u64Or0(status, "jobs_refused_envelope"),
                payoutBoundNodeId = WireNumbers.string(status["payout_bound_node_id"])
                    ?.trim()?.lowercase(Locale.ROOT)?.takeIf { WorkerWire.looksLikeNodeId(it) },
                payoutBindingLost = WireNumbers.bool(status["payout_binding_lost"]) ?: false,
                payoutBindingRequired = WireNumbers.bool(status["payout_binding_required"]) ?: false,
                workerNetwork = WireNumbers.label(status["worker_network"], 32),
                hiredMsatTotal = u64Or0(status, HIRED_MSAT_TOTAL_KEY),
                buyerConfigured = buyerConfigured,
                offersLost = u64Or0(status, OFFERS_LOST_KEY),
                offersLostDeclined = u64Or0(status, "offers_lost_declined"),
                offersLostTimeout = u64Or0(status, "offers_lost_timeout"),
                lastOfferLostBy = WireNumbers.label(status["last_offer_lost_by"], 32)
                    ?.takeIf { it in OFFER_LOSS_WORDS },
                lastOfferLostTs = u64Or0(status, "last_offer_lost_ts"),
                jobsDeferred = u64Or0(status, JOBS_DEFERRED_KEY),
                jobsWonUnpaid = WireNumbers.whole(status["jobs_won_unpaid"]),
                lastWonUnpaidBy = UnpaidCause.fromCode(WireNumbers.label(status["last_won_unpaid_by"], 32)),
                payoutHeldSat = u64Or0(status, PAYOUT_HELD_SAT_KEY),
                payoutFloorSat = WireNumbers.whole(status[PAYOUT_FLOOR_SAT_KEY])?.takeIf { it > 0L },
                // Key presence alone is the declaration, whatever the value.
                declaresPayoutFloor = status.containsKey(PAYOUT_FLOOR_SAT_KEY),
                unpayableRefusals = u64Or0(status, UNPAYABLE_REFUSALS_KEY),
                unpayableCause = UnpayableCause.fromCode(WireNumbers.label(status[UNPAYABLE_CAUSE_KEY], 32)),
                // Three-valued: absent or ill-typed ⇒ null, never a default-false breaker.
                pnlBreakerTripped = WireNumbers.bool(status[PNL_BREAKER_TRIPPED_KEY]),
                pnlSince = u64Or0(status, PNL_SINCE_KEY).takeIf { it > 0L },
            )
        }

        /** The whole number at [key], or 0 when absent or unreadable. */
        private fun u64Or0(status: JsonObject, key: String): Long = WireNumbers.whole(status[key]) ?: 0L
    }
}
