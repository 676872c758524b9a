/*
 * Turns raw transport text into a checked Frame and back: parse caps the length, requires a JSON
 * object with exactly the four keys and the right JSON types, then chains validate for the
 * version, sid, counter and ciphertext checks. Every rejection, including a too-deep parse,
 * surfaces as SessionError.Malformed.
 */
package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Transport envelope `{"v"|"sid"|"n"|"ct"}`. Every frame must have
 * exactly the four keys, [v] == 2, a well-shaped `sid`, an integer
 * `n` >= 0, and a lowercase even-length hex `ct` of 32 to 524320 chars.
 */
data class Frame(val v: Long, val sid: String, val n: Long, val ct: String) {
    /**
     * The constructor checks nothing, so a Frame built directly is only known good after this
     * call; returning this lets parse chain it.
     */
    fun validate(): Frame {
        if (v != SessionWire.VERSION) throw SessionError.Malformed
        if (!SessionWire.sidShapeOk(sid)) throw SessionError.Malformed
        if (n < 0) throw SessionError.Malformed
        // For example, a 31-char ct fails the even-length test, and a 30-char one fails the 32
        // minimum.
        if (ct.length % 2 != 0 || ct.length < 32 || ct.length > 524320 ||
            !SessionWire.lowercaseHexShapeOk(ct)
        ) {
            throw SessionError.Malformed
        }
        return this
    }

    fun encoded(): String = buildJsonObject {
        put("v", v)
        put("sid", sid)
        put("n", n)
        put("ct", ct)
    }.toString()

    companion object {
        private val KEYS = setOf("v", "sid", "n", "ct")

        fun parse(raw: String): Frame {
            if (raw.length > SessionWire.MAX_FRAME_CHARS) throw SessionError.Malformed
            val obj = try {
                SessionWire.json.parseToJsonElement(raw) as? JsonObject
            } catch (_: StackOverflowError) {
                // A deeply nested but size-legal frame: refuse instead of
                // letting the Error escape.
                throw SessionError.Malformed
            } catch (_: Exception) {
                throw SessionError.Malformed
            } ?: throw SessionError.Malformed
            // Set equality refuses both a missing key and any extra key.
            if (obj.keys != KEYS) throw SessionError.Malformed
            val v = SessionWire.wholeNonNegative(obj["v"]) ?: throw SessionError.Malformed
            val n = SessionWire.wholeNonNegative(obj["n"]) ?: throw SessionError.Malformed
            // takeIf isString refuses an unquoted number such as 5, even though its content would
            // read as text.
            val sid = (obj["sid"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw SessionError.Malformed
            val ct = (obj["ct"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw SessionError.Malformed
            return Frame(v, sid, n, ct).validate()
        }
    }
}
