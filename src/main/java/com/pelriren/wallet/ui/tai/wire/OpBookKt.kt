@file:JvmName("OpBookKt")

package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The one substrate-owned line the book itself writes: the seq high-watermark restated. */
fun opBookHwLine(hw: Long): String = buildJsonObject { put("hw", hw) }.toString()

fun parseOpBookHwLine(line: String): Long? {
    val obj = jsonObjectOrNull(line) ?: return null
    // Exactly one key is allowed. An entry needs key and ts, so the two line kinds can never be
    // mistaken for each other.
    if (obj.keys != setOf("hw")) return null
    return SessionWire.wholeNonNegative(obj["hw"])
}

/** Parses [raw] with the wire layer's [SessionWire.json]; malformed or non-object input is null. */
internal fun jsonObjectOrNull(raw: String): JsonObject? =
    try {
        // Parse exceptions become null, so a corrupt line is treated as unrecognised rather than
        // thrown.
        SessionWire.json.parseToJsonElement(raw) as? JsonObject
    } catch (e: Exception) {
        null
    }

internal fun stringOrNull(element: JsonElement?): String? =
    (element as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * The next seq must be strictly above the watermark. For example, hw 7 with next 7 gives false,
 * because 7 is already spent.
 */
fun phoneSeqConsistent(executedHw: Long, nextOpSeq: Long): Boolean = nextOpSeq > executedHw
