package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One op-book journal entry: `{key, ts, reply}` plus `seq` for seq ops. Encoding is a
 * JSON object — JSON string escaping of keys/replies is load-bearing — and parsing
 * accepts exactly that shape.
 */
data class OpBookEntry(
    val key: String,
    val seq: Long?,
    val ts: Long,
    val reply: String?,
) {
    /** The journal line; null fields are written as JSON null. */
    fun encoded(): String = buildJsonObject {
        put("key", key)
        // All four keys are always written, with null as JSON null, so the output always passes
        // parse's key checks.
        if (seq == null) put("seq", JsonNull) else put("seq", seq)
        put("ts", ts)
        if (reply == null) put("reply", JsonNull) else put("reply", reply)
    }.toString()

    companion object {
        private val KEYS = setOf("key", "seq", "ts", "reply")

        fun parse(line: String): OpBookEntry? {
            val obj = jsonObjectOrNull(line) ?: return null
            // Any unknown key rejects the line. key and ts are required; seq and reply may be
            // absent or null.
            if (!KEYS.containsAll(obj.keys) || !obj.keys.containsAll(setOf("key", "ts"))) return null
            val key = stringOrNull(obj["key"]) ?: return null
            val ts = SessionWire.wholeNonNegative(obj["ts"]) ?: return null
            // A seq that is present but not a whole non-negative number rejects the whole line,
            // because the return inside let exits parse.
            val seq = obj["seq"]?.takeUnless { it is JsonNull }?.let { SessionWire.wholeNonNegative(it) ?: return null }
            val reply = obj["reply"]?.takeUnless { it is JsonNull }?.let { stringOrNull(it) ?: return null }
            return OpBookEntry(key, seq, ts, reply)
        }
    }
}
