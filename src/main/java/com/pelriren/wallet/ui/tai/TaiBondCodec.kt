/*
 * Turns a companion link bond into a versioned JSON object and reads it back, refusing bad text
 * with null instead of throwing. encode always writes the required fields, plus
 * declared_route_count. It writes each optional field only when it is non-null. decode checks the
 * size and the version, then builds the link, and gives up on the whole bond if any required field
 * is missing or the wrong type. Route lists pass through stringList, which is strict. Search
 * routes are read loosely and then limited to the bond's routes by TaiPickLaw.searchable.
 */
package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Encodes a [TaiCompanionLink] bond to JSON and decodes it back. Optional fields are written
 * only when present and read as null when absent.
 */
object TaiBondCodec {

    /** The bond codec's own version. */
    const val VERSION = 1

    fun encode(link: TaiCompanionLink): String = buildJsonObject {
        put("v", VERSION)
        put("endpoint", link.endpoint)
        put("companion_id", link.companionId)
        put("device_id", link.deviceId)
        // Each route is written as a JSON string, in list order, which is the shape stringList
        // accepts back.
        putJsonArray("routes") { link.routes.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        put("label_contract", link.labelContract)
        put("paired_at", link.pairedAt)
        link.pickContract?.let { put("pick_contract", it) }
        link.contractGeneration?.let { put("contract_generation", it) }
        link.turnBudgetSecs?.let { put("turn_budget_secs", it) }
        // This is written on every encode, so the routes-size fallback in decode only matters for
        // bonds that lack the key.
        put("declared_route_count", link.declaredRouteCount)
        link.historyContract?.let { put("history_contract", it) }
        link.searchContract?.let { put("search_contract", it) }
        // An empty list is left out rather than written as an empty array, and decode reads a
        // missing key as an empty list, so both forms round-trip the same.
        if (link.searchRoutes.isNotEmpty()) {
            putJsonArray("search_routes") { link.searchRoutes.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        }
        link.streamContract?.let { put("stream_contract", it) }
        link.walletLaneContract?.let { put("wallet_lane_contract", it) }
        link.hekteBudgetSat?.let { put("hekte_budget_sat", it) }
        link.companionStaticPub?.let { put("companion_static_pub", it) }
        link.phoneStaticPub?.let { put("phone_static_pub", it) }
        link.relayUrl?.let { put("relay_url", it) }
        link.relayContract?.let { put("relay_contract", it) }
        link.relaySkewVersion?.let { put("relay_skew_version", it) }
        link.relaySkewUrl?.let { put("relay_skew_url", it) }
        link.relaySkewMin?.let { put("relay_skew_min", it) }
        link.conversationId?.let { put("conversation_id", it) }
    }.toString()

    fun decode(text: String): TaiCompanionLink? {
        // The length is checked before parsing, so text longer than MAX_CHARS is never parsed at
        // all.
        if (text.length > MAX_CHARS) return null
        val obj = parseObject(text) ?: return null
        // A missing v also fails here, because null != VERSION.
        if (obj.int("v") != VERSION) return null
        // Each `?: return null` in the arguments returns from decode itself, so one missing
        // required field drops the whole bond rather than making a partial link.
        return TaiCompanionLink(
            endpoint = obj.string("endpoint") ?: return null,
            companionId = obj.string("companion_id") ?: return null,
            deviceId = obj.string("device_id") ?: return null,
            routes = obj.stringList("routes") ?: return null,
            labelContract = obj.int("label_contract") ?: return null,
            pairedAt = obj.long("paired_at") ?: return null,
            pickContract = obj.int("pick_contract"),
            contractGeneration = obj.string("contract_generation"),
            turnBudgetSecs = obj.long("turn_budget_secs"),
            // A bond written without the field defaults to its routes' size.
            declaredRouteCount = obj.int("declared_route_count") ?: obj.stringList("routes").orEmpty().size,
            historyContract = obj.int("history_contract"),
            searchContract = obj.int("search_contract"),
            // Search routes are read leniently (non-string entries are skipped) and intersected with the routes.
            searchRoutes = TaiPickLaw.searchable(
                (obj["search_routes"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                    ?: emptyList(),
                obj.stringList("routes") ?: emptyList(),
            ),
            streamContract = obj.int("stream_contract"),
            walletLaneContract = obj.int("wallet_lane_contract"),
            hekteBudgetSat = obj.long("hekte_budget_sat"),
            companionStaticPub = obj.string("companion_static_pub"),
            phoneStaticPub = obj.string("phone_static_pub"),
            relayUrl = obj.string("relay_url"),
            relayContract = obj.int("relay_contract"),
            relaySkewVersion = obj.int("relay_skew_version"),
            relaySkewUrl = obj.string("relay_skew_url"),
            relaySkewMin = obj.int("relay_skew_min"),
            conversationId = obj.string("conversation_id"),
        )
    }

    /**
     * This bounds String.length, meaning UTF-16 chars, not bytes.
     */
    private const val MAX_CHARS = 65_536
    private const val MAX_ROUTES = 256

    /**
     * Returns null when the key is absent or not an array, when it has more than MAX_ROUTES
     * entries, or when any entry is not a string. For example, routes of ["a", 3] give null, which
     * then fails decode's required routes field.
     */
    private fun JsonObject.stringList(key: String): List<String>? {
        val array = this[key] as? JsonArray ?: return null
        if (array.size > MAX_ROUTES) return null
        // map is inline, so this return null leaves stringList entirely instead of skipping the
        // one entry.
        return array.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }
    }
}
