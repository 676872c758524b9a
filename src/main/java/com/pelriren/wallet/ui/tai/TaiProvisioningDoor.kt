package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.LspDirectory
import com.pelriren.wallet.carriedCause
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The door to PROVISIONING: a `POST` to the first-party host's onboard path mints a brand-new,
 * already paired tai and hands back its `taipair1` bootstrap.
 *
 * The wire contract: JSON both ways, `{"v":1}` is the knock,
 * `{"pair":{…},"welcome":{allowance_sat,per_answer_cap_sat}}` is the mint, `{"error":…,"code":…}`
 * is a refusal.
 */
object TaiProvisioningDoor {
    /** The conventional path the door serves the mint on. */
    const val DOOR_PATH = "/onboard/v1/instance"

    /** The subdomain the door lives on, under the first-party staging host's apex. */
    const val DOOR_SUBDOMAIN = "tai"

    /** The protocol version the knock carries. */
    const val DOOR_VERSION = 1
    const val TIMEOUT_SECS = 30

    /** The empty knock: a POST carrying the version and nothing more — no secrets, no PII. */
    const val KNOCK_BODY = """{"v":1}"""

    /** The ONLY host the door speaks to: `tai.<firstPartyStaging's apex>`. */
    val DOOR_HOST: String = "tai." + apexOf(LspDirectory.firstPartyStaging.host)

    /** The door's own front — [DOOR_PATH] on [DOOR_HOST] over `https`. */
    val DOOR_URL: String = "https://" + DOOR_HOST + DOOR_PATH

    /** The largest body the door is read up to; anything bigger is refused before it is parsed. */
    const val MAX_BODY_CHARS = 16 * 1024

    /** The longest refusal line surfaced; a longer one is cut to this length. */
    const val MAX_REFUSAL_CHARS = 300

    /** The longest refusal code [refusalCode] accepts. */
    const val MAX_REFUSAL_CODE_CHARS = 64

    /** The door's refusal CODE, kept only when it is 1..[MAX_REFUSAL_CODE_CHARS] chars of `[a-z_]`. */
    fun refusalCode(raw: String?): String? {
        raw ?: return null
        if (raw.isEmpty() || raw.length > MAX_REFUSAL_CODE_CHARS) return null
        // "rate_limited" is kept; "Rate-Limited" or any digit gives null.
        return if (raw.all { it in 'a'..'z' || it == '_' }) raw else null
    }

    /** The minimal HTTP surface the door needs, as a seam. Returns `(status, body)`. */
    fun interface Dial {
        fun post(url: URL, body: String): Pair<Int, String>
    }

    /**
     * Ask the door to provision a fresh, paired tai. [dial] posts the knock on [io].
     * A refusal is [TaiProvisioningOutcome.Refused]; any other failure is
     * [TaiProvisioningOutcome.Unreachable].
     */
    suspend fun knock(
        dial: Dial = HttpProvisioningDial(),
        io: CoroutineDispatcher = Dispatchers.IO,
        // The version the wallet GAVE `hosted`, stamped onto the knock.
        consentVersion: Int? = TaiConsent.givenVersion(TaiConsentRoad.Hosted),
    ): TaiProvisioningOutcome {
        val url =
            try {
                URL(DOOR_URL)
            } catch (t: Throwable) {
                return TaiProvisioningOutcome.Unreachable(carriedCause(t))
            }
        val response =
            try {
                // The blocking POST runs on `io`.
                withContext(io) { dial.post(url, knockBody(consentVersion)) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Any other dial failure is carried as the cause, never re-thrown.
                return TaiProvisioningOutcome.Unreachable(carriedCause(t))
            }
        // The status code is dropped: only the body decides between refusal, mint and
        // off-protocol, so an error status with a valid mint body still mints.
        val (_, body) = response
        // The size cap runs before parsing, so an oversized body is never handed to the JSON
        // parser and fails with no cause.
        if (body.length > MAX_BODY_CHARS) return TaiProvisioningOutcome.Unreachable()
        val obj =
            parseObject(body).fold(
                // The JSON parser's own exception, never a message string.
                onFailure = { return TaiProvisioningOutcome.Unreachable(carriedCause(it)) },
                onSuccess = { it },
            ) ?: return TaiProvisioningOutcome.Unreachable()
        // A refusal is `{"code","error"}`, collapsed to one bounded line for the face.
        (obj["error"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }?.let { raw ->
            val message = raw.oneLine().take(MAX_REFUSAL_CHARS)
            // "error" is checked before "pair", so a body carrying both is a refusal; an empty or
            // non-string "error" falls through to the mint check.
            return TaiProvisioningOutcome.Refused(
                message,
                refusalCode((obj["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content),
            )
        }
        // A mint is the bootstrap packet ([TaiPairPayload]) plus a `welcome` allowance note; a body
        // that is neither shape reads as off-protocol.
        val pairObj = obj["pair"] as? JsonObject ?: return TaiProvisioningOutcome.Unreachable()
        // The pair object is re-encoded so the payload parser and the returned bootstrap both get
        // the same text.
        val pairJson =
            runCatching { Json.encodeToString(JsonObject.serializer(), pairObj) }.getOrElse {
                return TaiProvisioningOutcome.Unreachable(carriedCause(it))
            }
        val payload = TaiPairPayload.parse(pairJson) ?: return TaiProvisioningOutcome.Unreachable()
        // The bootstrap's front must be the door's OWN front; anything else is refused, with nothing paired.
        if (!endpointIsTheDoorsOwnFront(url, payload.endpoint)) {
            return TaiProvisioningOutcome.Refused(
                "couldn't set up your tai — the setup service pointed at somewhere it doesn't own, so nothing was paired. If this keeps happening, pair your own Mac below.",
            )
        }
        val bootstrap = TaiMintedBootstrap(payload.endpoint)
        // Record the welcome allowance. Best-effort: pairing has already landed, so a failing store
        // does not fail the mint; only a cancellation is passed on.
        val welcome = obj["welcome"] as? JsonObject
        val allowanceSat = longOf(welcome?.get("allowance_sat"))
        val perAnswerCapSat = longOf(welcome?.get("per_answer_cap_sat"))
        // Recorded only when both values are JSON numbers that fit a Long; a missing or
        // string-valued field skips the record.
        if (allowanceSat != null && perAnswerCapSat != null) {
            try {
                TaiWelcomeAllowance.record(allowanceSat, perAnswerCapSat)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Ignored: the allowance record is best-effort.
            }
        }
        return TaiProvisioningOutcome.Bootstrap(pairJson, bootstrap)
    }

    /**
     * \R covers \r\n, \r, \n and Unicode line separators.
     */
    private fun String.oneLine(): String {
        // A refusal is one line: collapse line breaks, tabs and form-feeds so a crafted body cannot
        // write its own lines onto the face.
        return replace(Regex("\\R|[\\t\\u000B\\u000C]"), " ").trim()
    }

    /** The bytes actually written for a knock: the bare [KNOCK_BODY] unless the wallet has GIVEN the
     *  hosted road a positive consent version, which is then attested in an added `consent` object. */
    fun knockBody(consentVersion: Int?): String {
        val given = consentVersion ?: return KNOCK_BODY
        // Zero or a negative version sends the bare knock; version 3 adds "consent" with
        // "version":3.
        if (given <= 0) return KNOCK_BODY
        return """{"v":1,"consent":{"road":"${TaiConsentRoad.Hosted.wire}","version":$given}}"""
    }

    // The host's apex, taken as its last two labels; a host with fewer labels is its own apex.
    fun apexOf(host: String): String {
        val labels = host.split('.')
        // "api.staging.example.com" gives "example.com"; "localhost" stays "localhost".
        return if (labels.size < 2) host else labels.takeLast(2).joinToString(".")
    }

    /** TRUE only when [link]'s endpoint is on the door's own host ([DOOR_HOST]). */
    fun isHosted(link: TaiCompanionLink): Boolean = hostIsTheDoorsOwn(link.endpoint)

    /** The OFFLINE read behind [isHosted]: the endpoint's host equals [DOOR_HOST], case-insensitively.
     *  A malformed or host-less endpoint is FALSE. */
    fun hostIsTheDoorsOwn(endpoint: String): Boolean {
        val host =
            runCatching { URI(endpoint).host }.getOrNull()
                ?: return false
        // Only the host is compared here; scheme and port are not checked, unlike
        // endpointIsTheDoorsOwnFront.
        return host.lowercase() == DOOR_HOST.lowercase()
    }

    // Port normalization: a missing port compares as `https`'s default, 443.
    private fun effectivePort(p: Int): Int = if (p >= 0) p else HTTPS_PORT

    /** Pure gate: is `endpoint` the door's OWN front? TRUE only when it is `https` with no userinfo,
     *  no query or fragment, and a host and effective port EQUAL to the door URL's. FALSE on any
     *  malformed URL or other mismatch.
     */
    fun endpointIsTheDoorsOwnFront(
        door: URL,
        endpoint: String,
    ): Boolean =
        runCatching {
            val doorURI = door.toURI()
            if (doorURI.scheme?.lowercase() != "https") return@runCatching false
            val doorHost = doorURI.host?.lowercase()
            if (doorHost.isNullOrEmpty()) return@runCatching false
            // Reject query/fragment before the equality test.
            if (endpoint.any { it == '?' || it == '#' }) return@runCatching false
            val candidate = URI(endpoint)
            if (candidate.scheme?.lowercase() != "https") return@runCatching false
            // Any userinfo is refused, fail closed, including an `@` left in the raw authority.
            if (candidate.userInfo != null) return@runCatching false
            val authority = candidate.rawAuthority ?: return@runCatching false
            // The authority may parse as registry-based with no host and no userInfo, so a raw "@"
            // is refused here too.
            if (authority.contains('@')) return@runCatching false
            val endpointHost = candidate.host?.lowercase() ?: return@runCatching false
            // Host compared by EQUALITY to the door's own host, not by its apex.
            if (endpointHost != doorHost) return@runCatching false
            // Port compared by EFFECTIVE port, so `:443` matches an absent port.
            effectivePort(candidate.port) == effectivePort(doorURI.port)
        }.getOrElse { false }

    const val HTTPS_PORT = 443

    private fun parseObject(text: String): Result<JsonObject?> =
        runCatching {
            // A valid non-object such as an array or number gives null, not a failure; only a
            // parse error is a failure.
            Json.parseToJsonElement(text) as? JsonObject
        }

    /**
     * 5000 gives 5000; "5000", 1.5 or a value past Long's range gives null.
     */
    private fun longOf(e: JsonElement?): Long? = (e as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
}
