package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * CompanionResync frame.
 *
 * Canonical JSON with EXACTLY the keys v, executed_hw, envelope_gen and
 * contract_generation. Frames larger than [MAX_BYTES] are rejected pre-parse.
 */
internal data class CompanionResync(
    val executedHw: Long,
    val envelopeGen: Long,
    val contractGeneration: String,
) {
    /** Canonical encode; keys in a fixed order. */
    fun encoded(): ByteArray = buildJsonObject {
        // buildJsonObject keeps insertion order, so the encoded bytes always list keys in this
        // order; parse compares a key set and does not check order.
        put("v", RESYNC_VERSION)
        put("executed_hw", executedHw)
        put("envelope_gen", envelopeGen)
        put("contract_generation", contractGeneration)
    }.toString().toByteArray(Charsets.UTF_8)

    companion object {
        private const val MAX_CONTRACT_CHARS = 128

        const val RESYNC_VERSION: Long = 2

        /** Hard ceiling for one resync frame, rejected pre-parse. */
        private const val MAX_BYTES = 4096

        private val KEYS = setOf("v", "executed_hw", "envelope_gen", "contract_generation")

        fun parse(bytes: ByteArray): CompanionResync? {
            // The size check runs before UTF-8 decoding, so an oversized frame never reaches the
            // JSON parser.
            if (bytes.size > MAX_BYTES) return null
            val o = jsonObjectOrNull(bytes.toString(Charsets.UTF_8)) ?: return null
            // Set equality: any missing or extra key rejects the whole frame.
            if (o.keys != KEYS) return null
            if (SessionWire.wholeNonNegative(o["v"]) != RESYNC_VERSION) return null
            val contractGeneration = stringOrNull(o["contract_generation"]) ?: return null
            // Counted in UTF-16 chars, not bytes.
            if (contractGeneration.length > MAX_CONTRACT_CHARS) return null
            return CompanionResync(
                executedHw = SessionWire.wholeNonNegative(o["executed_hw"]) ?: return null,
                envelopeGen = SessionWire.wholeNonNegative(o["envelope_gen"]) ?: return null,
                contractGeneration = contractGeneration,
            )
        }
    }
}
