/*
 * Holds a worker's persisted payout accounting: minted notes, drawn and seen totals, the last
 * pushed and failed mint markers, and an optional pending push hold. encoded writes the blob as
 * JSON, and parse reads it back and returns null when the whole blob must be rejected. parse
 * rejects a wrong schema version, any malformed note, or a bad drawn total, but reads each
 * optional field on its own, so one absent optional field does not reject the rest. The hold
 * fields persist as a unit: parse drops them unless the body's op_seq equals held_push_seq.
 * checkedEncoded returns only output that parse accepts.
 */
package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.parseObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Worker accounting blob — schema v1.
 */
data class WorkerPayoutBlob(
    val notes: List<WorkerPayoutNote> = emptyList(),
    val drawnUsdTotal: Double = 0.0,
    val lastPushedMintAmountSat: Long? = null,
    val lastPushedMintTs: Long? = null,
    val lastFailedMintAmountSat: Long? = null,
    val lastFailedMintTs: Long? = null,
    val drawnHireMsatTotal: Long? = null,
    val seenUsdTotal: Double? = null,
    val seenHireMsatTotal: Long? = null,
    val seenTotalsEver: Boolean? = null,
    val heldPushSeq: Long? = null,
    val heldPushBody: String? = null,
    val heldPushAmountSat: Long? = null,
    val heldPushCompanionId: String? = null,
    val heldPushTs: Long? = null,
    val heldPushPaymentHash: String? = null,
) {
    /** True when any part of a push hold (seq or body) is persisted. */
    fun holdStands(): Boolean = heldPushSeq != null || heldPushBody != null

    /** Copy with every hold field erased. */
    fun withNoHold(): WorkerPayoutBlob = copy(
        heldPushSeq = null, heldPushBody = null, heldPushAmountSat = null,
        heldPushCompanionId = null, heldPushTs = null, heldPushPaymentHash = null,
    )

    /** The full push hold to resume replays as [WorkerWire.HeldPush], or null
     * if no full hold stands. */
    fun heldPush(): WorkerWire.HeldPush? {
        // A hold is resumable only when seq, body and companion id are all set, so a blob holding
        // just a seq makes holdStands true while this returns null.
        val s = heldPushSeq ?: return null
        val b = heldPushBody ?: return null
        val c = heldPushCompanionId ?: return null
        // The amount is passed through as is and may be null, because the hold counts as complete
        // without it.
        return WorkerWire.HeldPush(s, b, heldPushAmountSat, c)
    }

    /** Encodes the blob as JSON; optional fields are written only when set. */
    fun encoded(): String = buildJsonObject {
        // parse rejects any other version, so this must stay equal to the constant parse compares
        // against.
        put("schema_version", WorkerPayoutStore.SCHEMA_VERSION)
        put("notes", JsonArray(notes.map { n ->
            buildJsonObject {
                put("payment_hash", n.paymentHash)
                put("note", n.note)
                put("minted_ts", n.mintedTs)
            }
        }))
        // This total is always written, because parse rejects a blob that lacks it.
        put("drawn_usd_total", drawnUsdTotal)
        // Null optional fields are left out rather than written as JSON null.
        lastPushedMintAmountSat?.let { put("last_pushed_mint_amount_sat", it) }
        lastPushedMintTs?.let { put("last_pushed_mint_ts", it) }
        lastFailedMintAmountSat?.let { put("last_failed_mint_amount_sat", it) }
        lastFailedMintTs?.let { put("last_failed_mint_ts", it) }
        drawnHireMsatTotal?.let { put("drawn_hire_msat_total", it) }
        seenUsdTotal?.let { put("seen_usd_total", it) }
        seenHireMsatTotal?.let { put("seen_hire_msat_total", it) }
        seenTotalsEver?.let { put("seen_totals_ever", it) }
        heldPushSeq?.let { put("held_push_seq", it) }
        heldPushBody?.let { put("held_push_body", it) }
        heldPushAmountSat?.let { put("held_push_amount_sat", it) }
        heldPushCompanionId?.let { put("held_push_companion_id", it) }
        heldPushTs?.let { put("held_push_ts", it) }
        heldPushPaymentHash?.let { put("held_push_payment_hash", it) }
    }.toString()

    /** Returns [encoded] only if it round-trips through [parse]; else null. */
    fun checkedEncoded(): String? = encoded().takeIf { parse(it) != null }

    companion object {
        /**
         * Equals the default constructor: no notes, zero drawn total, every optional field null
         * and no hold.
         */
        val EMPTY = WorkerPayoutBlob()

        /**
         * The limit counts UTF-8 bytes, not characters. A body of 20,000 ASCII characters is
         * dropped, and because opSeqMatches needs a body, the whole hold drops with it.
         */
        private const val MAX_HELD_BODY_BYTES = 16 * 1024

        fun parse(raw: String): WorkerPayoutBlob? {
            val obj = parseObject(raw) ?: return null
            val schemaVersion = WireNumbers.whole(obj["schema_version"]) ?: return null
            if (schemaVersion != WorkerPayoutStore.SCHEMA_VERSION) return null

            // One malformed note rejects the entire blob instead of being skipped.
            val notesArr = obj["notes"] as? JsonArray ?: return null
            val notes = ArrayList<WorkerPayoutNote>(notesArr.size)
            for (el in notesArr) {
                val o = el as? JsonObject ?: return null
                val paymentHash = WireNumbers.string(o["payment_hash"]) ?: return null
                val note = WireNumbers.string(o["note"]) ?: return null
                val mintedTs = WireNumbers.whole(o["minted_ts"]) ?: return null
                notes.add(WorkerPayoutNote(paymentHash, note, mintedTs))
            }
            // A missing, non-numeric, non-finite or negative drawn total rejects the whole blob.
            val drawnPrimitive = obj["drawn_usd_total"] as? JsonPrimitive ?: return null
            // Reading content also accepts a quoted number such as "1.5", unlike seenUsdTotal
            // below. A "NaN" string parses but fails the isFinite check.
            val drawn = drawnPrimitive.content.toDoubleOrNull() ?: return null
            if (!drawn.isFinite() || drawn < 0) return null
            // An oversized body is ignored.
            val pSeqRaw = WireNumbers.whole(obj["held_push_seq"])
            val pBodyRaw = WireNumbers.string(obj["held_push_body"])
                ?.takeIf { it.toByteArray(Charsets.UTF_8).size <= MAX_HELD_BODY_BYTES }
            // The body's op_seq must match held_push_seq; otherwise the whole
            // hold family drops.
            val pOpSeq = pBodyRaw
                ?.let { parseObject(it) }
                ?.let { WireNumbers.whole(it["op_seq"]) }
            // Checking that pSeqRaw is non-null stops two absent values from matching as null ==
            // null. For example, seq 7 with body {"op_seq":7} keeps both fields, while op_seq 8
            // nulls both.
            val opSeqMatches = pSeqRaw != null && pOpSeq == pSeqRaw && pBodyRaw != null
            val pSeq = pSeqRaw.takeIf { opSeqMatches }
            val pBody = pBodyRaw.takeIf { opSeqMatches }
            // The remaining hold fields are read only when seq and body survived, so stray amount,
            // companion, timestamp or hash values without a valid pair are discarded.
            val pAmount = if (pSeq != null) WireNumbers.whole(obj["held_push_amount_sat"]) else null
            val pCmp = if (pSeq != null) WireNumbers.string(obj["held_push_companion_id"]) else null
            val pTs = if (pSeq != null) WireNumbers.whole(obj["held_push_ts"]) else null
            val pPhRaw = if (pSeq != null) WireNumbers.string(obj["held_push_payment_hash"]) else null

            // The held payment hash is trimmed and lowercased, and a blank value becomes null. For
            // example, " AbC " is stored as "abc".
            return WorkerPayoutBlob(
                notes = notes,
                drawnUsdTotal = drawn,
                lastPushedMintAmountSat = WireNumbers.whole(obj["last_pushed_mint_amount_sat"]),
                lastPushedMintTs = WireNumbers.whole(obj["last_pushed_mint_ts"]),
                lastFailedMintAmountSat = WireNumbers.whole(obj["last_failed_mint_amount_sat"]),
                lastFailedMintTs = WireNumbers.whole(obj["last_failed_mint_ts"]),
                drawnHireMsatTotal = WireNumbers.whole(obj["drawn_hire_msat_total"]),
                // Only a numeric (non-string) token is accepted here.
                seenUsdTotal = (obj["seen_usd_total"] as? JsonPrimitive)
                    ?.takeIf { !it.isString }
                    ?.content
                    ?.toDoubleOrNull()
                    ?.takeIf { it.isFinite() && it >= 0 },
                seenHireMsatTotal = WireNumbers.whole(obj["seen_hire_msat_total"]),
                seenTotalsEver = WireNumbers.bool(obj["seen_totals_ever"]),
                heldPushSeq = pSeq,
                heldPushBody = pBody,
                heldPushAmountSat = pAmount,
                heldPushCompanionId = pCmp,
                heldPushTs = pTs,
                heldPushPaymentHash = pPhRaw?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
