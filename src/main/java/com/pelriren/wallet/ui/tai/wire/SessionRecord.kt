/*
 * Turns a session record into flat, minified JSON and reads it back strictly. encoded() writes
 * every field under a fixed snake_case name, with the receive epochs as the only nested array.
 * parse takes only the exact key set with well-typed values and returns null instead of throwing.
 * So callers get either a complete record or nothing.
 */
package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The persisted session record: the EXACT key set, minified, flat (key material as strings).
 */
data class SessionRecord(
    val v: Long,
    val sid: String,
    val role: String,
    val establishedAt: Long,
    val sendKey: String,
    val sendEpoch: Long,
    val reserved: Long,
    val recvEpochs: List<SessionEpochKey>,
    val windowHw: Long,
    val windowBits: String,
) {
    /** The minified flat encoding, keys in declaration order. */
    fun encoded(): String {
        // The builder's order sets the output order. parse compares key sets, not order, so
        // reordering here changes the text but not what parses.
        val body = buildJsonObject {
            put("v", v)
            put("sid", sid)
            put("role", role)
            put("established_at", establishedAt)
            put("send_key", sendKey)
            put("send_epoch", sendEpoch)
            put("reserved", reserved)
            // Each row is written with exactly the keys epoch and key, which is the set parse
            // demands of every row.
            putJsonArray("recv_epochs") {
                for (row in recvEpochs) {
                    add(
                        buildJsonObject {
                            put("epoch", row.epoch)
                            put("key", row.key)
                        },
                    )
                }
            }
            put("window_hw", windowHw)
            put("window_bits", windowBits)
        }
        // `toString` of a JsonObject IS the minified encoding: no spaces, builder order preserved.
        return body.toString()
    }

    companion object {
        /**
         * This must name the same keys encoded() writes. If a key is added or renamed in only one
         * place, parse rejects every record encoded() produces.
         */
        private val KEYS = setOf("v", "sid", "role", "established_at", "send_key", "send_epoch", "reserved", "recv_epochs", "window_hw", "window_bits")

        /** Strict by construction: exact key set, every field present and well-typed. */
        fun parse(raw: String): SessionRecord? {
            // Both malformed JSON and a valid non-object document, such as an array, become null
            // here.
            val obj = try {
                SessionWire.json.parseToJsonElement(raw) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: return null
            // Set equality: one missing or one extra key rejects the record.
            if (obj.keys != KEYS) return null
            val epochs = (obj["recv_epochs"] as? JsonArray) ?: return null
            // Because map is inline, each return null exits parse itself, so one bad row rejects
            // the whole record.
            val rows = epochs.map { element ->
                val row = element as? JsonObject ?: return null
                if (row.keys != setOf("epoch", "key")) return null
                SessionEpochKey(
                    epoch = SessionWire.wholeNonNegative(row["epoch"]) ?: return null,
                    key = row.string("key") ?: return null,
                )
            }
            // Any null field ends parsing. For example, "send_epoch": 3.0 has content "3.0",
            // toLongOrNull gives null, and parse returns null.
            return SessionRecord(
                v = SessionWire.wholeNonNegative(obj["v"]) ?: return null,
                sid = obj.string("sid") ?: return null,
                role = obj.string("role") ?: return null,
                establishedAt = SessionWire.wholeNonNegative(obj["established_at"]) ?: return null,
                sendKey = obj.string("send_key") ?: return null,
                sendEpoch = SessionWire.wholeNonNegative(obj["send_epoch"]) ?: return null,
                reserved = SessionWire.wholeNonNegative(obj["reserved"]) ?: return null,
                recvEpochs = rows,
                windowHw = SessionWire.wholeNonNegative(obj["window_hw"]) ?: return null,
                windowBits = obj.string("window_bits") ?: return null,
            )
        }

        /**
         * Only quoted primitives pass. A number or JSON null yields null.
         */
        private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    /**
     * Key strings and windowBits are left out; receive epochs show only their numbers.
     */
    override fun toString(): String =
        "SessionRecord(sid=$sid, role=$role, sendEpoch=$sendEpoch, reserved=$reserved, recvEpochs=${recvEpochs.map { it.epoch }}, windowHw=$windowHw)"
}
