/*
 * Turns the `plan` member of a JSON object into a WalletPlan of ordered steps plus token bindings,
 * returning null at the first deviation rather than repairing anything. plan checks the top-level
 * shape and sizes, then feeds each query element to parseStep in order, passing the set of ids
 * accepted so far so that compare and share steps can only point backward. parseStep dispatches
 * plain queries to parseQuery, which builds its parts through parseFilter, parseRank and
 * parsePeriod. Bindings are checked only after every step is known. The object holds no fields, so
 * calls share no state.
 */
package com.pelriren.wallet.ui.tai.wallet

import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses the assistant's `wallet` plan into a validated [WalletPlan], or
 * null when the block is missing OR malformed (never guess at a query plan).
 * Every key set is strict, every step may only refer to earlier step ids,
 * and every bind path must name a known step id.
 */
internal object WalletPlanParser {
    fun plan(wallet: JsonElement?): WalletPlan? {
        val obj = wallet as? JsonObject ?: return null
        val planElement = obj["plan"] ?: return null
        val planObj = planElement as? JsonObject ?: return null
        // containsAll on the allowed set means the keys must be a subset, so any extra key
        // rejects; both keys are still required, because the two casts below fail on a missing
        // key.
        if (!setOf("queries", "bind").containsAll(planObj.keys)) return null
        val queries = planObj["queries"] as? JsonArray ?: return null
        val bind = planObj["bind"] as? JsonObject ?: return null
        // An empty queries array rejects, as does one longer than WalletPlan.MAX_QUERIES.
        if (queries.isEmpty() || queries.size > WalletPlan.MAX_QUERIES) return null
        // An empty bind object is accepted, which yields a plan with no bindings; more than 32
        // entries rejects.
        if (bind.size > 32) return null

        val steps = ArrayList<WalletStep>()
        val ids = LinkedHashSet<String>()
        for (element in queries) {
            // ids is passed before the current step is added, so a step cannot refer to itself: a
            // compare step "c" with a = "c" rejects.
            val step = parseStep(element, earlier = ids) ?: return null
            // LinkedHashSet.add returns false for a repeated id, and insertion order keeps the
            // step order.
            if (!ids.add(step.id)) return null // duplicate step ids
            steps.add(step)
        }
        val bindings = LinkedHashMap<String, WalletBindPath>()
        for ((token, pathElement) in bind) {
            if (!tokenNameIsValid(token)) return null
            // Only JSON strings are accepted as paths; numbers, null or nested objects reject.
            val path = (pathElement as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            val parsed = WalletBindPath.parse(path) ?: return null
            // The bind check uses the full id set, so a token may name any step, including the
            // last one.
            if (parsed.id !in ids) return null // unknown id → no execution
            bindings[token] = parsed
        }
        return WalletPlan(steps, bindings)
    }

    // -- Token names ---------------------------------------------------------

    fun tokenNameIsValid(name: String): Boolean {
        // A name is one letter from ANPDRV followed by a number in 1..32: "N7" and "R32" pass,
        // while "N0", "N33" and "X1" fail.
        if (name.length !in 2..3 || name[0] !in "ANPDRV") return false
        val n = name.substring(1).toIntOrNull() ?: return false
        return n in 1..32
    }

    // -- Primitives ----------------------------------------------------------

    private fun JsonElement?.str(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Finite-number view (quoted numbers and booleans reject). */
    private fun JsonElement?.num(): Double? {
        val primitive = this as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so it needs an explicit check, and a quoted "5" is
        // refused here rather than coerced.
        if (primitive is JsonNull || primitive.isString) return null
        // A JSON boolean's content is the bare literal text, which is why booleans are caught by
        // comparing content.
        if (primitive.content == "true" || primitive.content == "false") return null
        // NaN and infinities are dropped, so every non-null result is finite; 1e3 yields 1000.0.
        return primitive.content.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /**
     * This returns true for an empty string, so callers check emptiness separately.
     */
    private fun String.isWalletSegment(): Boolean =
        all { it in "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_" }

    // -- Steps ---------------------------------------------------------------

    private fun parseStep(json: JsonElement, earlier: Set<String>): WalletStep? {
        val obj = json as? JsonObject ?: return null
        val id = obj["id"].str() ?: return null
        // Ids are 1 to 16 ASCII letters, digits or underscores.
        if (id.isEmpty() || id.length > 16 || !id.isWalletSegment()) return null

        // The compare key is tested first; an object that also has a share key then fails the
        // compare key check and rejects, rather than being read as a share.
        return when {
            "compare" in obj -> {
                if (!setOf("id", "compare").containsAll(obj.keys)) return null
                val cmp = obj["compare"] as? JsonObject ?: return null
                if (!setOf("a", "b", "same_within_pct").containsAll(cmp.keys)) return null
                val a = cmp["a"].str() ?: return null
                val b = cmp["b"].str() ?: return null
                if (a !in earlier || b !in earlier) return null // earlier + known
                // An absent same_within_pct falls back to 1.0; when it is present, any finite
                // number from 0 to 100 inclusive is accepted.
                val tolerance = if ("same_within_pct" in cmp) {
                    val pct = cmp["same_within_pct"].num() ?: return null
                    if (pct < 0 || pct > 100) return null
                    pct
                } else {
                    1.0
                }
                WalletStep.Compare(id, a, b, tolerance)
            }
            "share" in obj -> {
                if (!setOf("id", "share").containsAll(obj.keys)) return null
                val share = obj["share"] as? JsonObject ?: return null
                if (!setOf("part", "whole").containsAll(share.keys)) return null
                val part = share["part"].str() ?: return null
                val whole = share["whole"].str() ?: return null
                if (part !in earlier || whole !in earlier) return null // earlier + known
                WalletStep.Share(id, part, whole)
            }
            else -> parseQuery(obj, id) // strict key sets in here, too
        }
    }

    private fun parseQuery(obj: JsonObject, id: String): WalletStep? {
        // This is the union of every key a query may carry; source is the only one required
        // besides id.
        if (!setOf("id", "source", "filter", "op", "rank", "group").containsAll(obj.keys)) {
            return null
        }
        val source = WalletSource.fromWire(obj["source"].str() ?: return null) ?: return null
        // A balance step must have exactly id and source; adding a filter, op, rank or group
        // rejects instead of being ignored.
        if (source == WalletSource.BALANCE) {
            return if (obj.keys == setOf("id", "source")) {
                WalletStep.Query(
                    WalletSourceQuery(
                        id = id,
                        source = source,
                        filter = WalletFilter(),
                        agg = null,
                        rank = null,
                        group = null,
                    ),
                )
            } else {
                null
            }
        }
        // An absent filter means an unconstrained WalletFilter, but a present filter that fails to
        // parse rejects the step.
        val filter = if ("filter" in obj) parseFilter(obj["filter"]) ?: return null else WalletFilter()
        val agg = if ("op" in obj) {
            val op = obj["op"] as? JsonObject ?: return null
            // op must be exactly {"agg": ...}; an empty op object rejects.
            if (op.keys != setOf("agg")) return null
            WalletAgg.fromWire(op["agg"].str() ?: return null) ?: return null
        } else {
            null
        }
        val rank = if ("rank" in obj) parseRank(obj["rank"]) ?: return null else null
        val group = if ("group" in obj) {
            val group = obj["group"] as? JsonObject ?: return null
            // Both by and agg are required in practice, since a missing one gives null from str
            // and the elvis returns.
            if (!setOf("by", "agg").containsAll(group.keys)) return null
            WalletGroup(
                by = WalletGroup.By.fromWire(group["by"].str() ?: return null) ?: return null,
                agg = WalletGroup.GroupAgg.fromWire(group["agg"].str() ?: return null) ?: return null,
            )
        } else {
            null
        }
        // Exactly one shape: an aggregate op alone, a rank alone, or a group
        // (optionally ranked) without an op.
        if (!(agg != null && rank == null && group == null ||
                agg == null && rank != null && group == null ||
                agg == null && group != null)
        ) {
            // For example, op together with group rejects, op together with rank rejects, and a
            // query with none of op, rank or group also rejects.
            return null
        }
        // direction only applies to the payments ledger, and never to a net
        // aggregate: a filter the source cannot honor rejects.
        if (filter.direction != null &&
            (source != WalletSource.PAYMENTS || agg == WalletAgg.NET)
        ) {
            // Reaching here, the step has passed the key, shape and direction checks.
            return null
        }
        return WalletStep.Query(
            WalletSourceQuery(
                id = id,
                source = source,
                filter = filter,
                agg = agg,
                rank = rank,
                group = group,
            ),
        )
    }

    private fun parseRank(json: JsonElement?): WalletRank? {
        val obj = json as? JsonObject ?: return null
        // by is required because its str() result is null when absent; order and k are optional.
        if (!setOf("by", "order", "k").containsAll(obj.keys)) return null
        return WalletRank(
            by = WalletRank.By.fromWire(obj["by"].str() ?: return null) ?: return null,
            descending = if ("order" in obj) {
                // order must be the exact string "desc" or "asc"; any other value or type rejects.
                when (obj["order"].str()) {
                    "desc" -> true
                    "asc" -> false
                    else -> return null
                }
            } else {
                true // absent → desc
            },
            k = if ("k" in obj) {
                val k = obj["k"].num() ?: return null
                // k = 3 or 3.0 gives 3, while 2.5, 0 and values above WalletRank.MAX_K reject;
                // when k is absent it defaults to 1.
                if (k != floor(k) || k < 1 || k > WalletRank.MAX_K) return null
                k.toInt()
            } else {
                1
            },
        )
    }

    private fun parseFilter(json: JsonElement?): WalletFilter? {
        val obj = json as? JsonObject ?: return null
        if (!setOf(
                "period", "direction", "status", "kind", "counterparty",
                "note_contains", "amount_above", "amount_below", "route",
            ).containsAll(obj.keys)
        ) {
            return null
        }
        // Each present key narrows a copy of the filter; absent keys keep the defaults of
        // WalletFilter().
        var filter = WalletFilter()
        if ("period" in obj) filter = filter.copy(period = parsePeriod(obj["period"]) ?: return null)
        if ("direction" in obj) {
            val direction = obj["direction"].str() ?: return null
            if (direction !in setOf("in", "out")) return null
            filter = filter.copy(direction = direction)
        }
        if ("status" in obj) {
            val status = obj["status"].str() ?: return null
            if (status !in setOf("succeeded", "pending", "failed", "expired")) return null
            filter = filter.copy(status = status)
        }
        if ("kind" in obj) {
            val kind = obj["kind"].str() ?: return null
            if (kind !in setOf("bolt11", "bolt12", "onchain", "spontaneous", "other")) return null
            filter = filter.copy(kind = kind)
        }
        if ("counterparty" in obj) {
            val counterparty = obj["counterparty"] as? JsonObject ?: return null
            if (counterparty.keys != setOf("name")) return null
            val name = counterparty["name"].str() ?: return null
            // Counterparty names must be 1 to 120 characters; note needles below follow the same
            // bound.
            if (name.isEmpty() || name.length > 120) return null
            filter = filter.copy(counterpartyName = name)
        }
        if ("note_contains" in obj) {
            val note = obj["note_contains"] as? JsonObject ?: return null
            if (note.keys != setOf("needle")) return null
            val needle = note["needle"].str() ?: return null
            if (needle.isEmpty() || needle.length > 120) return null
            filter = filter.copy(noteNeedle = needle)
        }
        // msat thresholds: finite, non-negative, <= 9e15, integral.
        // Equivalent encodings collapse to one filter identity.
        if ("amount_above" in obj) {
            // 1000 and 1e3 both become 1000L, while -1, 1.5 and a quoted "1000" all reject the
            // filter.
            filter = filter.copy(amountAboveMsat = obj["amount_above"].num()?.msatThreshold() ?: return null)
        }
        if ("amount_below" in obj) {
            filter = filter.copy(amountBelowMsat = obj["amount_below"].num()?.msatThreshold() ?: return null)
        }
        if ("route" in obj) {
            val route = obj["route"].str() ?: return null
            // Routes must be 1 to 160 characters.
            if (route.isEmpty() || route.length > 160) return null
            filter = filter.copy(route = route)
        }
        return filter
    }

    /**
     * 9e15 lies below 2^53, so every accepted value is an exact integer as a Double and converts
     * to Long without loss.
     */
    private fun Double.msatThreshold(): Long? =
        takeIf { it >= 0 && it <= 9_000_000_000_000_000.0 && it == floor(it) }?.toLong()

    private fun parsePeriod(json: JsonElement?): WalletPeriod? {
        // A bare string is the short form of {"rel": name}; a non-string falls through to the
        // object forms.
        json.str()?.let { return if (it in WalletPeriod.RELATIVE_NAMES) WalletPeriod.Relative(it) else null }
        val obj = json as? JsonObject ?: return null
        // Relative: {"rel": "<known name>"}. Unknown name = malformed, never
        // a guessed window.
        if (obj.keys == setOf("rel")) {
            val rel = obj["rel"].str() ?: return null
            return if (rel in WalletPeriod.RELATIVE_NAMES) WalletPeriod.Relative(rel) else null
        }
        // Sliding window: {"last_days": N}, N in 1..3660, integral —
        // equivalent encodings collapse to one filter identity.
        if (obj.keys == setOf("last_days")) {
            val days = obj["last_days"].num() ?: return null
            // 7 and 7.0 both give LastDays(7); 0, 7.5 and values above MAX_LAST_DAYS reject.
            if (days != floor(days) || days < 1 || days > WalletPeriod.MAX_LAST_DAYS) return null
            return WalletPeriod.LastDays(days.toInt())
        }
        // Any other key set, including rel together with last_days or an empty object, rejects.
        return null
    }
}
