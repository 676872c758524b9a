/*
 * Builds and parses the phone-to-companion resync manifest, a JSON object of exactly two keys;
 * parse returns null on any mismatch rather than throwing.
 */
package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The phone -> companion resync manifest -
 * `{"v": 2, "next_op_seq": N}`.
 */
data class PhoneResync(
    val nextOpSeq: Long,
) {
    fun encoded(): ByteArray =
        buildJsonObject {
            // Writes the same version constant that parse checks for, so encoded output is meant
            // to parse back.
            put("v", CompanionResync.RESYNC_VERSION)
            put("next_op_seq", nextOpSeq)
        }.toString().toByteArray(Charsets.UTF_8)

    companion object {
        private val KEYS = setOf("v", "next_op_seq")

        fun parse(bytes: ByteArray): PhoneResync? {
            if (bytes.size > 4096) return null
            val o = jsonObjectOrNull(String(bytes, Charsets.UTF_8)) ?: return null
            // Exact key-set equality: an extra or missing key returns null.
            if (o.keys != KEYS) return null
            if (SessionWire.wholeNonNegative(o["v"]) != CompanionResync.RESYNC_VERSION) return null
            val nextOpSeq = SessionWire.wholeNonNegative(o["next_op_seq"]) ?: return null
            return PhoneResync(nextOpSeq)
        }
    }
}
