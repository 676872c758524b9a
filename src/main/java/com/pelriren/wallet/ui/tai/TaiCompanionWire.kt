package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Defensive JSON readers for companion wire bodies.

/** Longest body text the parser is handed. */
private const val MAX_JSON_CHARS = 1_048_576

private val lenientJson: Json = Json {
    ignoreUnknownKeys = true // schema-PERMISSIVE: unknown fields are skipped
}

/**
 * Parses [text] as a JSON object. An over-long body is refused before the
 * parser touches it, and a StackOverflowError from deep nesting is
 * contained. Returns null for anything that is not a JSON object, or for
 * an object that repeats a key.
 */
fun parseObject(text: String): JsonObject? {
    // The limit counts chars, not bytes: 1,048,576 chars at most.
    if (text.length > MAX_JSON_CHARS) return null
    val element =
        try {
            lenientJson.parseToJsonElement(text)
        } catch (crushed: StackOverflowError) {
            return null // nesting too deep: refused, not crashed
        } catch (outOfBounds: Exception) {
            return null
        }
    val obj = element as? JsonObject ?: return null
    // kotlinx keeps only the last value of a duplicate key, so a body
    // with duplicates is refused outright.
    if (jsonDuplicatesAKey(text, obj)) return null
    return obj
}

/**
 * True when [text] holds more key positions than the parsed [root] kept,
 * i.e. some object in it repeats a key.
 */
fun jsonDuplicatesAKey(text: String, root: JsonElement): Boolean =
    keyPositions(text) > keysKept(root)

/**
 * Counts object-key positions in the raw text with one string-aware scan:
 * a string literal is a key when the next non-whitespace char is ':'.
 */
private fun keyPositions(text: String): Int {
    var keys = 0
    var i = 0
    while (i < text.length) {
        if (text[i] != '"') {
            i += 1
            continue
        }
        i += 1
        while (true) {
            // An unterminated string ends the scan with the keys counted so far.
            if (i >= text.length) return keys
            // A backslash skips the escaped char, so \" does not end the string.
            when (text[i]) {
                '\\' -> i += 2
                '"' -> break
                else -> i += 1
            }
        }
        i += 1 // past the string's closing quote
        var j = i
        while (j < text.length && text[j].isWhitespace()) j += 1
        // Only a string followed by ':' is a key. For {"a":1,"a":2} this counts 2 while the parsed
        // object keeps 1, so a duplicate is reported.
        if (j < text.length && text[j] == ':') {
            keys += 1
            i = j + 1
        }
    }
    return keys
}

/** Keys kept by the parsed tree: the sizes of all nested objects. */
private fun keysKept(root: JsonElement): Int {
    var kept = 0
    // An explicit stack instead of recursion: a tree the parser accepted cannot overflow here.
    val pending = ArrayDeque<JsonElement>().apply { addLast(root) }
    while (pending.isNotEmpty()) {
        when (val e = pending.removeLast()) {
            is JsonObject -> {
                kept += e.size
                e.values.forEach(pending::addLast)
            }
            is JsonArray -> e.forEach(pending::addLast)
            else -> Unit
        }
    }
    return kept
}

/**
 * Only a quoted string is read; a number or true gives null.
 */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Quoted numbers and non-integers such as 5.0 or out-of-range values give null.
 */
fun JsonObject.int_(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content?.toIntOrNull()

fun JsonObject.long_(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content?.toLongOrNull()

/** Strict: only the unquoted literals true and false are read. */
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()

fun JsonObject.int(key: String): Int? = int_(key)

fun JsonObject.long(key: String): Long? = long_(key)

/** The same readers in call form, as `string(obj, "key")`. */
@JvmName("stringOf") internal fun string(o: JsonObject, key: String): String? = o.string(key)
@JvmName("intOf") internal fun int(o: JsonObject, key: String): Int? = o.int_(key)
@JvmName("int_Of") internal fun int_(o: JsonObject, key: String): Int? = o.int_(key)
@JvmName("longOf") internal fun long(o: JsonObject, key: String): Long? = o.long_(key)
@JvmName("long_Of") internal fun long_(o: JsonObject, key: String): Long? = o.long_(key)
@JvmName("boolOf") internal fun bool(o: JsonObject, key: String): Boolean? = o.bool(key)
