/*
 * Converts a list of TaiTurn values to a versioned JSON document of the form {"v":1,"turns":[...]}
 * and reads it back. On the way out, optional fields are left out when they are null, and a turn's
 * cost and wallet are written by encodeCost and WalletRecord.encode. On the way in, decode
 * requires the version and each turn's role, id, text and unix_time, and returns null if any of
 * these is broken. Every other field goes through the lenient scalar readers, so a bad value there
 * becomes null instead of an error. Search trails are written by encodeTrail and read back by
 * decodeTrail.
 */
package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiHekteDisclosure
import com.pelriren.wallet.ui.tai.wallet.WalletRecord
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

/**
 * Codec for persisted tai turns.
 *
 * Per-field decode tolerates a missing or wrong-typed field; only
 * structural corruption returns null.
 */
internal object TaiTurnCodec {
    /**
     * decode rejects any other value, so a file with "v":2, or with no "v" at all, reads as null.
     */
    const val VERSION: Int = 1

    // Payloads above this size are rejected before parsing.
    private const val MAX_FILE_CHARS = 4 * 1024 * 1024

    private val json = Json { ignoreUnknownKeys = true }

    fun encode(turns: List<TaiTurn>): String = buildJsonObject {
        put("v", VERSION)
        putJsonArray("turns") { turns.forEach { add(encodeTurn(it)) } }
    }.toString()

    /** Encodes a single turn. */
    fun encodeTurn(t: TaiTurn): JsonObject = buildJsonObject {
        put("id", t.id)
        // Every role other than USER is stored as "tai", and decode turns "tai" back into
        // TaiRole.TAI.
        put("role", if (t.role == TaiRole.USER) "user" else "tai")
        put("text", t.text)
        t.route?.let { put("route", it) }
        put("unix_time", t.unixTime)
        t.pickNote?.let { put("pick_note", it) }
        t.webSearches?.let { put("web_searches", it) }
        t.search?.let { put("search", encodeTrail(it)) }
        t.cost?.let { put("cost", encodeCost(it)) }
        t.wallet?.let { put("wallet", it.encode()) }
        t.escalation?.let { put("escalation", it) }
        t.hireNote?.let { put("hire_note", it) }
        t.model?.let { put("model", it) }
    }

    /**
     * Returns null instead of throwing for any input it cannot read: oversized, unparsable, of the
     * wrong version or structurally broken.
     */
    fun decode(text: String): List<TaiTurn>? {
        if (text.length > MAX_FILE_CHARS) return null
        // A deeply nested payload can overflow the parser's stack; treat
        // that like any other unreadable file.
        val root = (try {
            // The safe cast makes a top-level array or primitive read as null, the same as a parse
            // failure.
            json.parseToJsonElement(text) as? JsonObject
        } catch (e: StackOverflowError) {
            null
        } catch (e: Exception) {
            null
        }) ?: return null
        // The int reader refuses quoted numbers, so {"v":"1"} fails this check.
        if (root.int("v") != VERSION) return null
        val array = root["turns"] as? JsonArray ?: return null
        // map is inline, so each `return null` inside the lambda returns from decode itself. A
        // single turn with role "bot", or with no id, throws away the whole list.
        return array.map { element ->
            val obj = element as? JsonObject ?: return null
            val role = when (obj.string("role")) {
                "user" -> TaiRole.USER
                "tai" -> TaiRole.TAI
                else -> return null
            }
            // Structural requirements.
            val id = obj.string("id") ?: return null
            val turnText = obj.string("text") ?: return null
            // A missing or non-string route just stays null; it is not a structural failure.
            val route = obj.string("route")
            // A unix_time that is a string or not a whole number rejects the whole file. In the
            // lenient fields that follow, a negative web_searches count is dropped to null.
            val unixTime = obj.long("unix_time") ?: return null
            // Every field beyond the structure tolerates loss.
            TaiTurn(
                id = id,
                role = role,
                text = turnText,
                route = route,
                unixTime = unixTime,
                pickNote = obj.string("pick_note"),
                search = (obj["search"] as? JsonObject)?.let(::decodeTrail),
                webSearches = obj.long("web_searches")?.takeIf { it >= 0L },
                cost = (obj["cost"] as? JsonObject)?.let { WalletTurnCost.decode(it) },
                wallet = WalletRecord.decode(obj["wallet"]),
                escalation = obj.string("escalation"),
                hireNote = obj.string("hire_note"),
                // Re-sanitized on the read side.
                model = TaiHekteDisclosure.sanitize(obj.string("model")),
            )
        }
    }

    /**
     * Null members are left out, so a cost with only paid_msat set encodes as {"paid_msat":...}.
     */
    private fun encodeCost(cost: WalletTurnCost): JsonObject = buildJsonObject {
        cost.usdEstimate?.let { put("usd_estimate", it) }
        cost.paidMsat?.let { put("paid_msat", it) }
        cost.webSearches?.let { put("web_searches", it) }
        cost.funding?.let { put("funding", it) }
    }

    private fun encodeTrail(trail: TaiSearchTrail): JsonObject = buildJsonObject {
        put("searched", trail.searched)
        // Empty lists are left out, and decodeTrail reads a missing array as emptyList(), so empty
        // lists round-trip.
        if (trail.queries.isNotEmpty()) {
            putJsonArray("queries") { trail.queries.forEach { add(it) } }
        }
        if (trail.sources.isNotEmpty()) {
            putJsonArray("sources") {
                trail.sources.forEach { source ->
                    addJsonObject {
                        put("url", source.url)
                        source.title?.let { put("title", it) }
                        source.pageAge?.let { put("page_age", it) }
                        put("via", source.via)
                    }
                }
            }
        }
        if (trail.failures.isNotEmpty()) {
            putJsonArray("failures") {
                trail.failures.forEach { failure ->
                    addJsonObject {
                        put("tool", failure.tool)
                        put("error_code", failure.errorCode)
                    }
                }
            }
        }
    }

    /**
     * Returns null for the whole trail if an entry is malformed; decode then stores search as null
     * and keeps the turn.
     */
    private fun decodeTrail(obj: JsonObject): TaiSearchTrail? {
        // `searched` is required; the rest are optional.
        val searched = obj.bool("searched") ?: return null
        // A single non-string entry, as in ["a", 3], makes the whole trail null.
        val queries = (obj["queries"] as? JsonArray)
            ?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }
            ?: emptyList()
        val sources = (obj["sources"] as? JsonArray)?.map { el ->
            val s = el as? JsonObject ?: return null
            TaiSearchSource(
                url = s.string("url") ?: return null,
                title = s.string("title"),
                pageAge = s.string("page_age"),
                via = s.string("via").orEmpty(),
            )
        } ?: emptyList()
        val failures = (obj["failures"] as? JsonArray)?.map { el ->
            val f = el as? JsonObject ?: return null
            TaiSearchFailure(
                tool = f.string("tool") ?: return null,
                errorCode = f.string("error_code").orEmpty(),
            )
        } ?: emptyList()
        return TaiSearchTrail(searched, queries, sources, failures)
    }

    // Lenient scalar readers: a missing or wrong-typed field reads as
    // absent instead of throwing.
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    /**
     * Quoted numbers are excluded. A fractional value such as 1.5, or one beyond Int range, fails
     * toIntOrNull and reads as null.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { !it.isString && it !is JsonNull }
            ?.content
            ?.toIntOrNull()

    /**
     * Same rules as int, over the Long range. This is what unix_time and web_searches are read
     * with.
     */
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { !it.isString && it !is JsonNull }
            ?.content
            ?.toLongOrNull()

    /**
     * A JSON null has content "null", which toBooleanStrictOrNull rejects. The quoted string
     * "true" is excluded by the isString check.
     */
    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.content
            ?.toBooleanStrictOrNull()
}
