/*
 * Parses JSON text into kotlinx.serialization elements and renders them as deterministic canonical
 * text. parse caps the input length and turns any parse failure into null. It then rejects
 * documents that jsonDuplicatesAKey flags for the same text. The typed accessors return a value
 * only when the element has the expected shape, and null otherwise. canonical recurses with a
 * depth budget and drops the whole rendering once that budget runs out.
 */
package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.tai.jsonDuplicatesAKey

import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient JSON reader plus the canonical form the lane hash is computed over. Inputs over
 * [MAX_CHARS] are refused before parsing, documents with duplicate keys are rejected, and a
 * StackOverflowError during parsing is caught. Numbers are held as Double: integral values below
 * 1e15 in magnitude print without a decimal point, other finite values via Double.toString, and
 * non-finite values as `null`.
 */
object WalletJson {
    private val lenient = Json { ignoreUnknownKeys = true }

    /** Inputs longer than this many chars are refused before parsing. */
    const val MAX_CHARS = 1_048_576

    /** Nesting limit for [canonical]; deeper values are refused as noncanonical. */
    const val MAX_DEPTH = 32

    /** Lenient parse, or null for malformed JSON / oversized input / duplicate keys / StackOverflow. */
    fun parse(text: String): JsonElement? {
        // The length check runs before parsing, so oversized input never reaches the parser.
        if (text.length > MAX_CHARS) return null
        val root = try {
            lenient.parseToJsonElement(text)
        } catch (e: StackOverflowError) {
            return null
        } catch (e: Exception) {
            return null
        }
        // The duplicate check gets both the raw text and the parsed root. The root is returned
        // only when that check reports no duplicate.
        return if (jsonDuplicatesAKey(text, root)) null else root
    }

    fun JsonElement.obj(): JsonObject? = this as? JsonObject
    fun JsonElement.arr(): JsonArray? = this as? JsonArray
    /**
     * Only string primitives give a result. A number or boolean yields null rather than its text.
     */
    fun JsonElement.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun JsonElement.num(): Double? {
        val primitive = this as? JsonPrimitive ?: return null
        // Unquoted true, false and null are primitives too, so they are excluded before the
        // numeric parse. NaN and infinite results also give null.
        if (primitive is JsonNull || primitive.isString || primitive.content == "true" || primitive.content == "false") return null
        return primitive.content.toDoubleOrNull()?.takeIf { it.isFinite() }
    }
    fun JsonElement.bool(): Boolean? {
        val primitive = this as? JsonPrimitive ?: return null
        if (primitive is JsonNull || primitive.isString) return null
        // toBooleanStrictOrNull accepts only the exact lowercase words, so an unquoted number
        // yields null.
        return primitive.content.toBooleanStrictOrNull()
    }

    /**
     * Canonical form: sorted keys, no insignificant whitespace, strings escaped with the short
     * forms `\" \\ \n \r \t` and lowercase `\uXXXX` for the other control characters below 0x20.
     * Returns null when nesting exceeds [MAX_DEPTH]; callers must treat that as noncanonical.
     */
    fun canonical(e: JsonElement): String? = canonical(e, MAX_DEPTH)

    private fun canonical(e: JsonElement, depth: Int): String? {
        // Each nesting level spends one unit of depth. With 32, up to 32 levels including the root
        // render, and a non-empty container on the 32nd level makes the whole result null.
        if (depth <= 0) return null
        return when (e) {
            is JsonNull -> "null"
            is JsonPrimitive -> when {
                e.isString -> quote(e.content)
                e.content == "true" || e.content == "false" -> e.content
                else -> {
                    val number = e.content.toDoubleOrNull()
                    when {
                        // An unquoted primitive that is not numeric, or not finite, renders as
                        // null instead of failing.
                        number == null || !number.isFinite() -> "null"
                        // For example, 2.0 prints "2", -0.0 prints "0" and 0.5 prints "0.5". 1e15
                        // falls through to Double.toString and prints "1.0E15".
                        number == floor(number) && abs(number) < 1e15 -> number.toLong().toString()
                        else -> number.toString()
                    }
                }
            }
            is JsonArray -> e.map { canonical(it, depth - 1) ?: return null }.joinToString(",", "[", "]")
            is JsonObject -> e.keys.sorted().map {
                // Keys sort by String natural order, which is by UTF-16 code units. An over-deep
                // value aborts the whole object, just as it does for arrays.
                quote(it) + ":" + (canonical(e.getValue(it), depth - 1) ?: return null)
            }.joinToString(",", "{", "}")
        }
    }

    private fun quote(s: String): String {
        val out = StringBuilder("\"")
        for (c in s) when {
            c == '\\' -> out.append("\\\\")
            c == '"' -> out.append("\\\"")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            // Locale.ROOT keeps the hex digits ASCII. Characters from 0x20 up, including non-ASCII
            // ones, are copied unescaped.
            c.code < 0x20 -> out.append("\\u%04x".format(Locale.ROOT, c.code))
            else -> out.append(c)
        }
        return out.append('"').toString()
    }

}
