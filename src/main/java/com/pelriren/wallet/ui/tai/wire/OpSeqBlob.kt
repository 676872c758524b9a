package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The persisted state of the phone's operation book: the next free op_seq and
 * the current envelope_gen, kept as two independent numbers.
 *
 * schema_version is strict: any other value fails to parse. The counters only
 * ever move up through [OpSeqCounter]; this type just carries the numbers.
 *
 * JSON key set is exact: schema_version, next_op_seq, envelope_gen.
 */
data class OpSeqBlob(
    val nextOpSeq: Long = 1L,
    val envelopeGen: Long = 0L,
) {
    /**
     * Writes exactly the key set that parse demands, so a blob with next_op_seq >= 1 and
     * non-negative counters parses back to the same values.
     */
    fun encoded(): String =
        buildJsonObject {
            put("schema_version", SCHEMA_VERSION)
            put("next_op_seq", nextOpSeq)
            put("envelope_gen", envelopeGen)
        }.toString()

    companion object {
        const val SCHEMA_VERSION = 1L

        /** Starting state when the store holds nothing readable. */
        val EMPTY = OpSeqBlob()

        private val KEYS = setOf("schema_version", "next_op_seq", "envelope_gen")

        fun parse(raw: String): OpSeqBlob? {
            val o = jsonObjectOrNull(raw) ?: return null
            // A missing or extra key rejects the whole blob instead of falling back to a default.
            if (o.keys != KEYS) return null
            if (SessionWire.wholeNonNegative(o["schema_version"]) != SCHEMA_VERSION) return null
            val nextOpSeq = SessionWire.wholeNonNegative(o["next_op_seq"]) ?: return null
            // op_seq numbering starts at 1, so a stored 0 is rejected.
            if (nextOpSeq < 1L) return null
            val envelopeGen = SessionWire.wholeNonNegative(o["envelope_gen"]) ?: return null
            return OpSeqBlob(nextOpSeq = nextOpSeq, envelopeGen = envelopeGen)
        }
    }
}
