package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SessionWire
import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The relay mailbox's carriage of one message: a wire version, an envelope id, a nonce and the
 * hex-encoded message.
 */
data class RelayCarriage(
    val v: Long,
    val envelopeId: String,
    val nonce: String,
    val ct: String,
) {
    /** The wire bytes, fields in declaration order. */
    fun encoded(): String = buildJsonObject {
        put("v", v)
        put("envelope_id", envelopeId)
        put("nonce", nonce)
        put("ct", ct)
    }.toString()

    /** The whole message (hex-decoded ct), or null when ct does not decode. */
    fun payload(): String? = SessionWire.unhex(ct)?.toString(Charsets.UTF_8)

    /** Refuses to print its own ct. */
    override fun toString(): String = "RelayCarriage(v=$v, envelopeId=$envelopeId, ct=<${ct.length / 2} bytes>)"

    companion object {
        /** The envelope wire version this carriage stamps. */
        const val WIRE_VERSION = 1L

        private val KEYS = setOf("v", "envelope_id", "nonce", "ct")

        /**
         * 16 random bytes make 32 hex characters, the length parse demands.
         */
        fun mintEnvelopeId(random: SecureRandom = SecureRandom()): String = randomHex(16, random)

        /**
         * 8 random bytes make 16 hex characters.
         */
        fun mintRid(random: SecureRandom = SecureRandom()): String = randomHex(8, random)

        /** The sending wrap: the given envelope id with a fresh 24-hex nonce. */
        fun wrap(envelopeId: String, payload: String, random: SecureRandom = SecureRandom()): RelayCarriage =
            RelayCarriage(
                v = WIRE_VERSION,
                envelopeId = envelopeId,
                nonce = randomHex(12, random),
                ct = SessionWire.hex(payload.toByteArray(Charsets.UTF_8)),
            )

        /** Exact shape or null — never repaired, never guessed. */
        fun parse(obj: JsonObject): RelayCarriage? {
            // The key set must match exactly, so any missing or extra field rejects the carriage.
            if (obj.keys != KEYS) return null
            val v = obj.long("v") ?: return null
            val envelopeId = obj.string("envelope_id") ?: return null
            val nonce = obj.string("nonce") ?: return null
            val ct = obj.string("ct") ?: return null
            // 32 lowercase hex characters, the shape mintEnvelopeId produces.
            if (envelopeId.length != 32 || !SessionWire.lowercaseHexShapeOk(envelopeId)) return null
            // An even length means ct splits into whole bytes when unhexed. An empty ct passes
            // this check.
            if (ct.length % 2 != 0 || !SessionWire.lowercaseHexShapeOk(ct)) return null
            return RelayCarriage(v, envelopeId, nonce, ct)
        }

        private fun randomHex(count: Int, random: SecureRandom): String {
            val bytes = ByteArray(count)
            random.nextBytes(bytes)
            return SessionWire.hex(bytes)
        }
    }
}
