package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRoute
import com.pelriren.money.TaiRouteLabel
import com.pelriren.money.isolatedChatSpan
import com.pelriren.money.sanitizedChatLine
import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wallet.WalletLane
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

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

/** Request and reply bodies of the companion relay wire. */
object TaiCompanionWire {

    private const val MAX_SEARCH_ERROR_CODE_CHARS = 64
    private const val MAX_SEARCH_FAILURES = 16
    private const val MAX_SEARCH_QUERIES = 16
    private const val MAX_SEARCH_QUERY_CHARS = 300
    private const val MAX_SEARCH_SOURCES = 32
    /**
     * This cap also bounds `page_age` and `via` on search sources.
     */
    private const val MAX_SEARCH_TITLE_CHARS = 200
    private const val MAX_SEARCH_URL_CHARS = 2048

    /** A registered fact block toward the local model (absent when nothing
     *  is pinned). */
    fun systemPrompt(facts: List<String>): String? = facts
        .takeIf { it.isNotEmpty() }
        ?.joinToString(separator = "\n", prefix = "Facts the owner asked tai to remember:\n") {
            "- $it"
        }

    /** The local backlog reduced to the wire turn shape, model label re-validated. */
    fun wireHistory(turns: List<TaiTurn>): List<TaiWireTurn> = turns.mapNotNull { turn ->
        when (turn.role) {
            // User turns are always kept as they are; only assistant turns are filtered.
            TaiRole.USER -> TaiWireTurn("user", turn.text)
            TaiRole.TAI -> {
                // A refused turn is never fed back as assistant content;
                // neither is a turn without a parseable route label.
                val refused = turn.wallet?.refused == true
                val label = turn.route
                when {
                    refused -> null
                    label == null -> null
                    // A stored label that no longer parses drops the turn instead of sending an
                    // unknown label upstream.
                    TaiRouteLabel.parse(label) == null -> null
                    else -> TaiWireTurn("assistant", turn.text, label)
                }
            }
        }
    }

    /** Turn request body. */
    fun turnRequestJson(
        message: String,
        system: String?,
        history: List<TaiWireTurn>,
        preferRoute: String? = null,
        marketModel: String? = null,
        stream: Int? = null,
        walletCapability: WalletCapability? = null,
    ): String = buildJsonObject {
        // `message` and `history` are always present, with `history` as an empty array when there
        // is no backlog.
        put("message", message)
        if (system != null) put("system", system)
        putJsonArray("history") {
            for (turn in history) addJsonObject {
                put("role", turn.role)
                put("content", turn.content)
                if (turn.route != null) put("route", turn.route)
            }
        }
        // Optional keys are sent only when the caller supplies them.
        if (preferRoute != null) put("prefer_route", preferRoute)
        if (marketModel != null) put("market_model", marketModel)
        if (stream != null) put("stream", stream)
        if (walletCapability != null) {
            put("wallet_capability", walletCapability.wireObject())
        }
    }.toString()

    /** The status request carries an empty object. */
    fun statusRequestJson(): String = "{}"

    /** Parse a turn reply. Null for anything off-contract; `ok: false`
     *  parses as [TaiTurnOutcome.Exhausted] with its attempts. */
    fun parseTurnResponse(body: String): TaiTurnOutcome? {
        val obj = parseObject(body) ?: return null
        // An absent or non-boolean `ok` makes the whole reply off-contract.
        return when (bool(obj, "ok")) {
            true -> {
                val text = string(obj, "text") ?: return null
                // An empty answer text is treated as off-contract, not as a blank answer.
                if (text.isEmpty()) return null
                val prov = obj["provenance"] as? JsonObject ?: return null
                val route = string(prov, "route") ?: return null
                // An answer attributed to a failure label is not an answer.
                if (route.isEmpty() || route in TaiRoute.failureLabels) return null
                TaiTurnOutcome.Answered(
                    text = text,
                    // An absent model field becomes an empty string.
                    model = string(prov, "model").orEmpty(),
                    route = route,
                    // An absent or malformed attempts list becomes empty.
                    attempts = parseAttempts(obj).orEmpty(),
                    pick = parsePick(obj),
                    contractGeneration = string(obj, "contract_generation"),
                    search = parseSearch(obj),
                    webSearches = parseWebSearches(prov),
                    // A JSON null wallet block counts as absent.
                    wallet = obj["wallet"]
                        ?.takeIf { it !is JsonNull },
                    cost = WalletTurnCost.fromProvenance(prov),
                )
            }
            false -> {
                // Unlike an answer, an exhausted reply is rejected outright when its attempts are
                // absent or malformed, since the attempts are all it reports.
                val attempts = parseAttempts(obj) ?: return null
                TaiTurnOutcome.Exhausted(
                    attempts,
                    pick = parsePick(obj),
                    contractGeneration = string(obj, "contract_generation"),
                )
            }
            // This branch covers both an `ok` that is missing and one that is not a boolean.
            null -> null
        }
    }

    /** The reply's attempts list. Null when the list is absent or any
     *  entry is malformed. */
    private fun parseAttempts(obj: JsonObject): List<TaiAttempt>? {
        // A single malformed entry voids the whole list, because the `return null` inside `map`
        // returns from `parseAttempts` itself. For example, three entries where the second lacks
        // `class` give null, not two attempts.
        val arr = obj["attempts"] as? JsonArray ?: return null
        return arr.map { element ->
            val item = element as? JsonObject ?: return null
            TaiAttempt(
                route = string(item, "route") ?: return null,
                failClass = string(item, "class") ?: return null,
                reason = string(item, "reason").orEmpty(),
            )
        }
    }

    /** The `pick` receipt: requested · honored · why. Null when absent
     *  or incomplete. */
    private fun parsePick(obj: JsonObject): TaiPick? {
        val pick = obj["pick"] as? JsonObject ?: return null
        return TaiPick(
            requested = string(pick, "requested") ?: return null,
            honored = bool(pick, "honored") ?: return null,
            why = string(pick, "why"),
        )
    }

    /** The search trail, bounded on arrival. Null when absent or when
     *  `searched` is missing; malformed queries, sources and failures are
     *  dropped. */
    private fun parseSearch(obj: JsonObject): TaiSearchTrail? {
        val search = obj["search"] as? JsonObject ?: return null
        // Entries are filtered first and capped after, so up to 32 valid sources survive even when
        // invalid ones come earlier. An empty or over-long URL drops the source instead of being
        // truncated.
        val sources = (search["sources"] as? JsonArray).orEmpty().mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val url = string(item, "url")?.takeIf {
                it.isNotEmpty() && it.length <= MAX_SEARCH_URL_CHARS
            } ?: return@mapNotNull null
            TaiSearchSource(
                url = url,
                title = string(item, "title")?.take(MAX_SEARCH_TITLE_CHARS),
                pageAge = string(item, "page_age")?.take(MAX_SEARCH_TITLE_CHARS),
                via = string(item, "via").orEmpty().take(MAX_SEARCH_TITLE_CHARS),
            )
        }.take(MAX_SEARCH_SOURCES)
        // The raw array is kept so that a present but wholly malformed failures list can be told
        // apart from an absent one.
        val failuresArr = search["failures"] as? JsonArray
        val failures = failuresArr.orEmpty().mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            TaiSearchFailure(
                tool = string(item, "tool").orEmpty().take(MAX_SEARCH_ERROR_CODE_CHARS),
                errorCode = string(item, "error_code").orEmpty()
                    .take(MAX_SEARCH_ERROR_CODE_CHARS),
            )
        }.take(MAX_SEARCH_FAILURES).let { bounded ->
            // An array of only malformed entries is still PRESENT
            // corruption: keep the assertion without inventing an error
            // class from fields that failed validation.
            if (bounded.isEmpty() && failuresArr != null && failuresArr.isNotEmpty()) {
                listOf(TaiSearchFailure(tool = "", errorCode = ""))
            } else {
                bounded
            }
        }
        // A missing or non-boolean `searched` discards the whole trail, including sources and
        // failures already parsed.
        return TaiSearchTrail(
            searched = bool(search, "searched") ?: return null,
            queries = (search["queries"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                .map { it.take(MAX_SEARCH_QUERY_CHARS) }
                .take(MAX_SEARCH_QUERIES),
            sources = sources,
            failures = failures,
        )
    }

    /** The `provenance.cost.web_searches` count; null when absent or
     *  negative. */
    private fun parseWebSearches(prov: JsonObject): Long? {
        val obj = prov["cost"] as? JsonObject ?: return null
        val searches = long_(obj, "web_searches")
        // Zero is a valid count; only absent or negative values are dropped.
        if (searches == null || searches < 0) return null
        return searches
    }

    /** Parse a pair reply: the reply must reproduce the identity that
     *  was scanned/typed — a different companion on that address is
     *  refused, not paired. */
    fun parsePairResponse(
        body: String,
        payload: TaiPairPayload,
        deviceId: String,
        now: Long,
    ): TaiPairOutcome {
        val obj = parseObject(body)
            ?: return TaiPairOutcome.Refused("the companion replied outside the pairing contract")
        // An absent or non-boolean `ok` refuses the same as `false`.
        if (bool(obj, "ok") != true) {
            // The companion's error text is passed through `sanitizedChatLine` with a 600 limit.
            // If nothing is left afterwards, the fixed fallback is used.
            val detail = string(obj, "error")?.let { sanitizedChatLine(it, 600) }
                ?.takeIf { it.isNotEmpty() }
                ?: "pairing refused, no reason given"
            return TaiPairOutcome.Refused(detail)
        }
        // This runs after `ok` succeeds and before the identity check. A non-empty `token` field
        // refuses pairing even when everything else matches.
        if (!string(obj, "token").isNullOrEmpty()) {
            return TaiPairOutcome.Refused(
                "this companion still speaks the retired token wire — update pelriren-companion on the Mac and pair again",
            )
        }
        val reportedId = string(obj, "companion_id")
        // An absent or empty id refuses just like a mismatched one. The refusal never pairs with
        // whatever answered at that address.
        if (reportedId.isNullOrEmpty() || reportedId != payload.companionId) {
            // Both ids are passed through `isolatedChatSpan` with a 64 limit before they reach the
            // user-facing message.
            val named = reportedId?.let { isolatedChatSpan(it, 64) } ?: "no id declared"
            val expected = isolatedChatSpan(payload.companionId, 64)
            return TaiPairOutcome.Refused(
                "that address answered as a different companion ($named, not $expected) — " +
                    "nothing was paired. Check the address, then scan or paste the payload again.",
            )
        }
        // The raw declared string count feeds `declaredRouteCount` before `TaiPickLaw.declarable` filters
        // it, so the two can differ. A missing `routes` array pairs with no routes rather than
        // refusing.
        val declaredRoutes = (obj["routes"] as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
        }
        val link = TaiCompanionLink(
            endpoint = payload.endpoint,
            companionId = reportedId,
            deviceId = deviceId,
            routes = TaiPickLaw.declarable(declaredRoutes),
            labelContract = int_(obj, "label_contract") ?: 2,
            pairedAt = now,
            pickContract = declaredPickContract(obj),
            contractGeneration = string(obj, "contract_generation"),
            turnBudgetSecs = declaredBudget(obj),
            declaredRouteCount = declaredRoutes.size,
            historyContract = int_(obj, "history_contract"),
            searchContract = int_(obj, "search_contract"),
            // No search routes are taken at pairing.
            searchRoutes = emptyList(),
            streamContract = declaredStreamContract(obj),
            walletLaneContract = declaredWalletLaneContract(obj),
            hekteBudgetSat = declaredHekteBudget(obj),
            marketModels = TaiMarketModels.parse(obj),
        )
        // `applyDeclaration` runs last, so it sees the fully built link together with the raw
        // reply.
        return TaiPairOutcome.Paired(
            TaiRelayLaw.applyDeclaration(link, obj),
        )
    }

    /** Parse a status reply into a refreshed link, or null for anything
     *  off-contract, a different companion identity, or a reply without
     *  a routes array. */
    fun parseStatusResponse(body: String, link: TaiCompanionLink): TaiCompanionLink? {
        val obj = parseObject(body) ?: return null
        if (bool(obj, "ok") != true) return null
        val reportedId = string(obj, "companion_id")
        if (reportedId.isNullOrEmpty() || reportedId != link.companionId) return null
        // Unlike pairing, a status reply without a `routes` array is off-contract and yields null,
        // leaving the caller's link unrefreshed.
        val routesArr = obj["routes"] as? JsonArray ?: return null
        val declaredRoutes = routesArr.mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
        }
        val routes = TaiPickLaw.declarable(declaredRoutes)
        // `copy` keeps the endpoint, device id and pairing time from the existing link. Only
        // declared capabilities are refreshed.
        val refreshed = link.copy(
            routes = routes,
            labelContract = int_(obj, "label_contract") ?: 2,
            pickContract = declaredPickContract(obj),
            contractGeneration = string(obj, "contract_generation"),
            turnBudgetSecs = declaredBudget(obj),
            declaredRouteCount = declaredRoutes.size,
            historyContract = int_(obj, "history_contract"),
            searchContract = int_(obj, "search_contract"),
            searchRoutes = TaiPickLaw.searchable(
                declared = (obj["search_routes"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content },
                routes = routes,
            ),
            streamContract = declaredStreamContract(obj),
            walletLaneContract = declaredWalletLaneContract(obj),
            hekteBudgetSat = declaredHekteBudget(obj),
            marketModels = TaiMarketModels.parse(obj),
        )
        return TaiRelayLaw.applyDeclaration(refreshed, obj)
    }

    /** The pick contract this relay declared, gated by
     *  [TaiPickLaw.declaredPickContract]. */
    private fun declaredPickContract(obj: JsonObject): Int? =
        TaiPickLaw.declaredPickContract(int_(obj, "pick_contract"))

    /** The `wallet_lane_contract` this companion declared, gated by
     *  [WalletLane.declaredContract]. */
    private fun declaredWalletLaneContract(obj: JsonObject): Int? =
        WalletLane.declaredContract(int_(obj, "wallet_lane_contract"))

    /** The `hekte_budget_sat` this companion declared, gated by
     *  [TaiHekteRoute.declaredBudget]. */
    private fun declaredHekteBudget(obj: JsonObject): Long? =
        TaiHekteRoute.declaredBudget(long_(obj, "hekte_budget_sat"))

    /** The `turn_budget_secs` this relay declared under its
     *  `turn_budget_contract` ([TaiTimeouts.declaredBudget]). */
    private fun declaredBudget(obj: JsonObject): Long? =
        TaiTimeouts.declaredBudget(long_(obj, "turn_budget_secs"), int_(obj, "turn_budget_contract"))

    /** The `stream_contract` this companion declared, gated by
     *  [TaiStreamLaw.declaredStreamContract]. */
    private fun declaredStreamContract(obj: JsonObject): Int? =
        TaiStreamLaw.declaredStreamContract(int_(obj, "stream_contract"))
}
