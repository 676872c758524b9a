package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fail-closed codec for the "asked Tai to dig" record: the list of turn ids whose dig has
 * already been asked.
 *
 * Encoding is a JSON string array. A malformed, oversized, or wrong-shape row decodes to null
 * (or EMPTY via [decode]), never a guessed partial list.
 */
object DigDeeperAsked {

    const val MAX_ASKED = 512
    /**
     * These limits make the accepted encoded row at most 512 * 67 + 2 = 34,306 chars.
     */
    const val MAX_ID_CHARS = 64

    /**
     * Ceiling on an accepted encoded row: [MAX_ASKED] ids of [MAX_ID_CHARS] chars, each with its
     * 2 quotes and a separator, plus the 2 brackets.
     */
    const val MAX_TEXT_CHARS = MAX_ASKED * (MAX_ID_CHARS + 1 + 1 + 1) + 2

    /**
     * Encode up to [MAX_ASKED] ids (oldest dropped), dropping non-holdable ids so that what is
     * stored is what [decodeOrNull] will accept.
     */
    fun encode(ids: List<String>): String = JsonArray(
        ids.filter(::holdableId).takeLast(MAX_ASKED).map { JsonPrimitive(it) },
    ).toString()

    /** The single holdability rule shared by the encode filter and the decode validator. */
    fun holdableId(id: String): Boolean = id.isNotEmpty() && id.length <= MAX_ID_CHARS

    /**
     * Decode a stored row; any malformed, oversized, non-array, non-string-element, or
     * non-holdable-id value yields null. An absent row yields the empty list.
     */
    fun decodeOrNull(text: String?): List<String>? {
        // An absent row is the empty list, which is different from a corrupt row (null).
        if (text == null) return emptyList()
        // Oversized rows are rejected before any parsing is attempted.
        if (text.length > MAX_TEXT_CHARS) return null
        val array = try {
            Json.parseToJsonElement(text) as? JsonArray
        } catch (e: Exception) {
            null
        } ?: return null
        // The `return null` leaves decodeOrNull itself, so one non-string element rejects the
        // whole row.
        val ids = array.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }
        // One non-holdable id rejects the entire row rather than just dropping that id.
        if (ids.any { !holdableId(it) }) return null
        // Keep only the newest MAX_ASKED ids, same as the encode side.
        return ids.takeLast(MAX_ASKED)
    }

    /** Fail-closed decode: a corrupt or absent row resolves to the empty list. */
    fun decode(text: String?): List<String> = decodeOrNull(text).orEmpty()

    /** Add a dig id, capping at [MAX_ASKED] newest entries. */
    fun plus(ids: List<String>, turnId: String): List<String> =
        if (turnId in ids) ids else (ids + turnId).takeLast(MAX_ASKED)

    /** Remove a dig turn's id. */
    fun minus(ids: List<String>, turnId: String): List<String> = ids.filterNot { it == turnId }
}
