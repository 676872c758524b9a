/*
 * Converts a list of facts to and from JSON text holding a version number under v and a facts
 * array of objects. encode writes each optional field only when it is non-null, and decode reads
 * an absent field back as null, so a round trip keeps those nulls. decode rejects the whole text
 * instead of skipping bad entries: any size, parse, version or per-fact failure returns null.
 * checkedEncode applies the same MAX_FILE_CHARS ceiling that decode enforces.
 */
package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

public object TaiFactCodec {

    public const val VERSION: Int = 1
    public const val MAX_FACTS: Int = 500
    public const val MAX_FACT_CHARS: Int = 1000

    /**
     * Compared against String length in UTF-16 chars, not bytes; 4 * 1024 * 1024 = 4194304.
     */
    public const val MAX_FILE_CHARS: Int = 4 * 1024 * 1024

    private val json = Json { ignoreUnknownKeys = true }

    // Returns null when the encoded text would exceed MAX_FILE_CHARS.
    public fun checkedEncode(facts: List<TaiFact>): String? =
        encode(facts).takeIf { it.length <= MAX_FILE_CHARS }

    public fun encode(facts: List<TaiFact>): String =
        buildJsonObject {
                put("v", VERSION)
                putJsonArray("facts") {
                    for (fact in facts) addJsonObject {
                        put("id", fact.id)
                        put("text", fact.text)
                        // decode maps this value back through taiTrustFromWire; if that mapping
                        // fails, the whole decode fails.
                        put("provenance", fact.provenance.factWire)
                        put("tier", fact.tier.wire)
                        put("created_at", fact.createdAt)
                        fact.sourceTurnId?.let { put("source_turn_id", it) }
                        fact.expiresAt?.let { put("expires_at", it) }
                        fact.userEditedAt?.let { put("user_edited_at", it) }
                    }
                }
            }
            .toString()

    // Returns null if the text is too large, malformed, of another version, or any fact is invalid.
    public fun decode(text: String): List<TaiFact>? {
        // Checked before parsing, so oversized input is never parsed.
        if (text.length > MAX_FILE_CHARS) return null
        val root =
            try {
                json.parseToJsonElement(text) as? JsonObject
            } catch (_: StackOverflowError) {
                null
            } catch (_: Exception) {
                null
            } ?: return null
        // v must be an unquoted number equal to VERSION; the string "1" fails int() and is
        // refused.
        if (root.int("v") != VERSION) return null
        val array = (root["facts"] as? JsonArray) ?: return null
        val facts = ArrayList<TaiFact>(array.size)
        for (element in array) {
            // One non-object element or one missing required field discards every fact already
            // read and returns null.
            val object_ = element as? JsonObject ?: return null
            val fact =
                TaiFact(
                    id = object_.string("id") ?: return null,
                    text = object_.string("text") ?: return null,
                    provenance = taiTrustFromWire(object_.string("provenance")) ?: return null,
                    sourceTurnId = object_.string("source_turn_id"),
                    tier = TaiFactTier.parse(object_.string("tier")) ?: return null,
                    createdAt = object_.long("created_at") ?: return null,
                    expiresAt = object_.long("expires_at"),
                    userEditedAt = object_.long("user_edited_at"),
                )
            facts.add(fact)
        }
        return facts
    }

    /**
     * Only JSON strings count; numbers, booleans and JsonNull give null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Accepts unquoted non-null primitives only; true or 1.5 fail toIntOrNull and give null.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content?.toIntOrNull()

    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content?.toLongOrNull()
}
