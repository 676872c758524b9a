package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiHekteDisclosure
import com.pelriren.money.TaiRoute
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The phone side of the dig-deeper hire: builds the submit and result-poll
 * claim bodies and turns the companion's sealed replies into verdicts.
 *
 * PURE: device-free — the screen renders; this decides. Every parse is
 * defensive (one malformed body can never crash the caller) and byte-bounded,
 * so an oversized body is never even parsed.
 */
object TaiDigDeeperWire {

    /** The relative paths of the submit and result endpoints. */
    const val SUBMIT_PATH = "/v1/turn/dig-deeper"
    const val RESULT_PATH = "/v1/turn/dig-deeper/result"

    /** The ceiling for the companion's advertised ETA. */
    const val MAX_ETA_SECS: Long = 1_800

    /** The transport window for one ask. */
    const val ASK_TIMEOUT_SECS: Long = 8

    /** The product-default `budget_sat`, also the cap on any per-turn budget. */
    const val DEFAULT_BUDGET_SAT: Long = 1_000

    /**
     * An upper sanity ceiling on a single hire's paid amount. Only stops a
     * wrapped/garbage large number from leaking into the displayed amount.
     */
    const val MAX_HIRE_SAT: Long = 9_000_000_000_000_000L

    /** The floor for the companion's advertised ETA. */
    const val MIN_ETA_SECS: Long = 30

    /** Poll the result endpoint this often. */
    const val POLL_SECS: Long = 5

    /**
     * The deep-dig budget in sat for this turn: the envelope remainder in sat,
     * capped at [DEFAULT_BUDGET_SAT]. `null` when the remainder is unknown or
     * exhausted — no hire, the quick read stands.
     */
    fun budgetSat(envelopeRemainingMsat: Long?): Long? {
        if (envelopeRemainingMsat == null) return null
        // Integer division drops the sub-sat part: 999 msat gives 0 sat and so no hire; 1_500 msat
        // gives 1 sat.
        val remainingSat = envelopeRemainingMsat / 1000
        if (remainingSat <= 0) return null
        // For example, 5_000_000 msat is 5_000 sat, which is capped to 1_000; 300_000 msat stays
        // 300.
        return minOf(DEFAULT_BUDGET_SAT, remainingSat)
    }

    /** Clamp the companion's advertised ETA into [MIN_ETA_SECS]..[MAX_ETA_SECS]. */
    fun clampedEta(etaSecs: Long): Long =
        etaSecs.coerceIn(MIN_ETA_SECS, MAX_ETA_SECS)

    /**
     * The `dig_deeper` object for the submit claim body: the question, the
     * answer so far and the budget in sat.
     */
    fun submitBody(question: String, answerSoFar: String, budgetSat: Long): String {
        // The JSON builder escapes quotes and newlines in the free-text fields, so user text
        // cannot break the body.
        val obj = buildJsonObject {
            put("question", question)
            put("answer_so_far", answerSoFar)
            put("budget_sat", budgetSat)
        }
        return obj.toString()
    }

    /** An escalation id is 1..64 lowercase hex characters. */
    fun isEscalationId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 64 && id.all { it in '0'..'9' || it in 'a'..'f' }

    /** The `dig_deeper` object for a result-poll claim body: just the pinned id. */
    fun resultBody(escalation: String): String? {
        // An id that is empty, longer than 64 or not lowercase hex (uppercase included) gets no
        // body at all.
        if (!isEscalationId(escalation)) return null
        return buildJsonObject { put("escalation", escalation) }.toString()
    }

    /** What a submit over the sealed channel resolved to. */
    sealed interface SubmitVerdict {
        /** Submit parked: the companion answered `digging` with its id + ETA. */
        data class Digging(val escalation: String, val etaSecs: Long) : SubmitVerdict
        /** Companion refused in clear (`ok:false`) — money untouched. */
        data class Refused(val sentence: String) : SubmitVerdict
        /** The sealed claim was refused on the phone side. */
        data object PhoneRefused : SubmitVerdict
        /** The companion refused the handshake. */
        data object BondRefused : SubmitVerdict
        /** The companion stayed silent. */
        data object TimedOut : SubmitVerdict
        /** The sealed transport couldn't reach the companion. */
        data object Unreachable : SubmitVerdict
        /** The reply was missing, oversized or malformed. */
        data object BadReply : SubmitVerdict
    }

    /**
     * Parse a submit reply. Every failure path ends in BadReply, so this never returns null.
     */
    fun parseSubmit(body: String): SubmitVerdict {
        // The size check counts UTF-8 bytes, not chars, and runs before parsing, so a reply over
        // 64 KiB is rejected unread.
        if (body.toByteArray(Charsets.UTF_8).size > 64 * 1024) return SubmitVerdict.BadReply
        val o = parseObject(body) ?: return SubmitVerdict.BadReply
        return when (bool(o, "ok")) {
            true -> {
                // An `ok:true` reply in any state other than `digging` is not a usable submit
                // reply.
                if (string(o, "state") != "digging") return SubmitVerdict.BadReply
                // The id must pass the same check as resultBody, so any accepted Digging id can
                // later build a result-poll body.
                val escalation = string(o, "escalation")?.takeIf(::isEscalationId)
                    ?: return SubmitVerdict.BadReply
                // A missing or negative ETA coalesces to the floor — never a crash.
                SubmitVerdict.Digging(
                    escalation,
                    clampedEta(long(o, "eta_secs")?.takeIf { it >= 0 } ?: 0L),
                )
            }
            // A refusal that is empty or over 500 chars falls through to the `error` check. If
            // `error` is missing or not a string, the reply is BadReply.
            false -> {
                // Echo the companion's own refusal sentence when it is usable.
                val sentence = string(o, "refusal")?.takeIf { it.isNotEmpty() && it.length <= 500 }
                    ?: // An `ok:false` that carried a STRING `error` is a clear refusal,
                    // worded in our own voice so the machine token never leaks.
                    if (o["error"] is JsonPrimitive &&
                        (o["error"] as JsonPrimitive).isString
                    ) "your companion refused the hire request \u2014 nothing was spent. " +
                        "If this keeps happening, the app and the companion may need updating to match."
                    else return SubmitVerdict.BadReply
                SubmitVerdict.Refused(sentence)
            }
            // A body without a boolean `ok` is not a usable reply.
            else -> SubmitVerdict.BadReply
        }
    }

    /** A third-party-brain disclosure carried on an answer (sanitised on parse). */
    data class HiredNote(
        val worker: String,
        val paidSat: Long,
        val basis: String,
        val model: String? = null,
    )

    /** What a result poll over the sealed channel resolved to. */
    sealed interface PollVerdict {
        data object Digging : PollVerdict
        /**
         * [fallback] marks an answer the companion delivered as a fallback.
         * [hired] is present iff the answer carried a `hired` disclosure; such
         * an answer is routed `hekte:market` unless its own route is already
         * market-derived.
         */
        data class Done(
            val text: String,
            val route: String?,
            val fallback: Boolean,
            val hired: HiredNote?,
        ) : PollVerdict
        /**
         * Reached on `state:"failed"` and on a `done` reply that lacks a usable text.
         */
        data object Failed : PollVerdict
        /** The sealed poll was refused (handshake or phone side). */
        data object Refused : PollVerdict
        /** `unknown_escalation`: the companion doesn't know the pinned id. */
        data object Unknown : PollVerdict
    }

    /**
     * Parse a result-poll reply; null means the body was oversized, malformed or of an
     * unrecognised shape.
     */
    fun parsePoll(body: String): PollVerdict? {
        // The result reply may carry the answer text, so its cap is 256 KiB; an oversized reply
        // yields null (transient), not Failed.
        if (body.toByteArray(Charsets.UTF_8).size > 256 * 1024) return null
        val o = parseObject(body) ?: return null
        return when (bool(o, "ok")) {
            true -> when (string(o, "state")) {
                "digging" -> PollVerdict.Digging
                "done" -> {
                    // A `done` reply with a missing or empty text degrades to Failed rather than
                    // null.
                    val text = string(o, "text")?.takeIf { it.isNotEmpty() } ?: return PollVerdict.Failed
                    // Only a short, non-failure route label is kept.
                    val bareRoute = string(o, "route")?.takeIf { it.isNotEmpty() && it.length <= 160 }
                        ?.takeIf { !TaiRoute.failureLabels.contains(it) }
                    // Each hired field is bounded on its own: worker and basis are cut to 64
                    // chars, and a paid_sat outside 0..MAX_HIRE_SAT shows as 0. A `hired` value
                    // that is not an object is ignored.
                    val hired = (o["hired"] as? JsonObject)?.let { h ->
                        HiredNote(
                            worker = string(h, "worker")?.take(64) ?: "",
                            paidSat = long(h, "paid_sat")?.takeIf { it in 0..MAX_HIRE_SAT } ?: 0L,
                            basis = string(h, "basis")?.take(64) ?: "",
                            // Sanitised on the parse layer so a raw id / brand
                            // can never reach the render.
                            model = TaiHekteDisclosure.sanitize(string(h, "model")),
                        )
                    }
                    // A hired answer is routed `hekte:market` unless its own
                    // route is already market-derived.
                    val route = if (hired != null && !TaiRoute.isMarketDerived(bareRoute))
                        "hekte:market" else bareRoute
                    // A missing or non-boolean `fallback` counts as false.
                    PollVerdict.Done(
                        text = text,
                        route = route,
                        fallback = bool(o, "fallback") ?: false,
                        hired = hired,
                    )
                }
                "failed" -> PollVerdict.Failed
                else -> null
            }
            // Only `unknown_escalation` becomes Unknown; any other `ok:false` is null, the same as
            // a transient non-reply.
            false -> if (string(o, "reason_code") == "unknown_escalation") {
                PollVerdict.Unknown
            } else {
                null
            }
            else -> null
        }
    }

    /**
     * Map a sealed result-poll outcome to a verdict. A refused handshake or a
     * phone-side refusal is [PollVerdict.Refused]; every other non-reply is
     * `null` (transient).
     */
    fun poll(out: SealedOutcome): PollVerdict? = when (out) {
        is SealedOutcome.Reply -> parsePoll(out.reply.body)
        is SealedOutcome.Refused ->
            if (out.handshakeRefused || out.phoneSide) PollVerdict.Refused else null
        else -> null
    }

    /** Map a sealed submit outcome to a verdict. */
    fun submit(out: SealedOutcome): SubmitVerdict = when (out) {
        is SealedOutcome.Reply -> parseSubmit(out.reply.body)
        is SealedOutcome.Refused -> when {
            // phoneSide is checked first, so an outcome flagged both phone-side and
            // handshake-refused reports PhoneRefused.
            out.phoneSide -> SubmitVerdict.PhoneRefused
            out.handshakeRefused -> SubmitVerdict.BondRefused
            else -> SubmitVerdict.BadReply
        }
        is SealedOutcome.Silent -> SubmitVerdict.TimedOut
        is SealedOutcome.Unreachable -> SubmitVerdict.Unreachable
    }
}
