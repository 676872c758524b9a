package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SessionWire
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URI
import kotlin.math.max
import kotlin.math.min

/**
 * The relay road law, pure: which relay URLs are admissible, how a declared relay
 * contract is judged against the versions this app speaks, which relay roads a
 * paired companion gets, and the shapes of the relay's request and response bodies.
 *
 * **The skew rule.** A declared relay must name a contract this app can serve before
 * it is used as a road; a judged but unservable contract is parked in the link's
 * `relaySkew*` fields, and [rearmed] re-judges those fields under this app's current law.
 */
object TaiRelayLaw {
	/** The shipped first-party relay, used when a companion declares none. */
	const val FIRST_PARTY_RELAY_URL = "https://relay.example"

	/** Longest relay URL [acceptableUrl] admits. */
	const val MAX_URL_CHARS = 256

	/** The relay contract versions this app speaks. */
	val SPOKEN_CONTRACT_VERSIONS = 2..2

	/** A declared version is judged iff it lies in `1..1_000_000`; anything else
	 * (or absent) is unjudgeable and yields null. */
	fun judgedContractVersion(raw: Long?): Int? {
		// The range bound keeps the toInt conversion exact.
		if (raw == null) return null
		if (raw !in 1L..1_000_000L) return null
		return raw.toInt()
	}

	/** What can be said about a declared relay: [Armed] — admissible and servable;
	 * [Skewed] — judged, but outside what we can serve; [None] — no admissible URL
	 * or no judgeable contract. */
	sealed interface Dialect {
		/** Admissible and servable — the only state that is used as a road.
		 * [url] is the trimmed admissible URL, [version] the contract we speak with it. */
		data class Armed(val url: String, val version: Int) : Dialect

		/** Judged, but no version both sides accept. [declared] = their declared contract. */
		data class Skewed(val declared: Int) : Dialect

		/** No admissible URL, or no judgeable contract. */
		data object None : Dialect
	}

	/** Judge one declared relay: the URL must be [acceptableUrl] and the contract
	 * judgeable. The declared contract capped at our highest spoken version must be
	 * at least both the declared oldest accepted version ([oldestAccepted], defaulting
	 * to the declared contract) and our lowest spoken version; otherwise it is [Dialect.Skewed]. */
	fun judgeDialect(
		url: String?,
		declared: Long?,
		oldestAccepted: Long?,
		spoken: IntRange = SPOKEN_CONTRACT_VERSIONS,
	): Dialect {
		val trusted = acceptableUrl(url) ?: return Dialect.None // no road address, no dialect
		// No judgeable contract → nothing can be judged.
		val ceiling = judgedContractVersion(declared) ?: return Dialect.None
		// An absent or unjudgeable minimum falls back to the declared contract. For example,
		// declared 3 with no minimum gives contract 2, which is below 3, so it is Skewed.
		val minimum = judgedContractVersion(oldestAccepted) ?: ceiling
		// Worked example with spoken 2..2: declared 3 and min 1 give contract 2, which is at least
		// max(1, 2) = 2, so it arms at version 2. Declared 1 gives contract 1, below 2, so it is
		// Skewed. Declared 5 with min 3 gives contract 2, below 3, so it is Skewed.
		val contract = minOf(ceiling, spoken.last)
		return if (contract < maxOf(minimum, spoken.first)) {
			// Skewed carries the uncapped declared contract, not the capped one, so Skew.of can
			// tell which side is behind.
			Dialect.Skewed(ceiling)
		} else {
			Dialect.Armed(trusted, contract)
		}
	}

	/** A link re-judged under this app's current law: a link with no relay address
	 * but parked skew fields is judged again from those fields; if it now arms, the
	 * relay address and contract are set and the skew fields cleared. Any other link
	 * is returned as it is. */
	fun rearmed(link: TaiCompanionLink, spoken: IntRange = SPOKEN_CONTRACT_VERSIONS): TaiCompanionLink {
		// A set relay address wins, and any leftover skew fields are ignored while it is set.
		if (link.relayUrl != null) return link
		val skew = link.relaySkewVersion ?: return link
		// A parked skew without a stored URL judges to None, so the link keeps its skew unchanged.
		val dialect = judgeDialect(link.relaySkewUrl, skew.toLong(), link.relaySkewMin?.toLong(), spoken)
		return when (dialect) {
			is Dialect.Armed -> link.copy(
				relayUrl = dialect.url,
				relayContract = dialect.version,
				relaySkewVersion = null,
				relaySkewUrl = null,
				relaySkewMin = null,
			)
			else -> link
		}
	}

	/** The declared contract of a still-skewed relay, or null when the link has a
	 * relay address or re-judging under [rearmed] leaves no skew. */
	fun liveSkew(link: TaiCompanionLink, spoken: IntRange = SPOKEN_CONTRACT_VERSIONS): Int? {
		if (link.relayUrl != null) return null
		// This is null once the link arms. If it is still skewed or unjudgeable, the stored
		// declared version is returned as parked.
		return rearmed(link, spoken).relaySkewVersion
	}

	/** The sentence for a link whose relay is skewed, naming which side needs the
	 * update; null when [liveSkew] finds no skew. */
	fun skewSentence(link: TaiCompanionLink): String? {
		val skewed = liveSkew(link) ?: return null
		return when (val skew = Skew.of(skewed)) {
			is Skew.AppIsOlder ->
				"I couldn't reach your companion directly, and I can't use its relay either: the relay speaks a newer version than this app. Update tai on this phone."
			is Skew.CompanionIsOlder ->
				"I couldn't reach your companion directly, and I can't use its relay either: the relay speaks a version this app no longer supports. Update the companion on your Mac."
		}
	}

	/** A relay URL admitted as a road, trailing slashes trimmed, or null. Admits at most
	 * [MAX_URL_CHARS] chars, a parseable URI with a non-empty host and no user info, query
	 * or fragment, over `https` — or plain `http` to a loopback host only. */
	fun acceptableUrl(raw: String?): String? {
		if (raw.isNullOrEmpty() || raw.length > MAX_URL_CHARS) return null
		val uri = try {
			URI(raw)
		} catch (e: Exception) {
			return null
		}
		// The endpoint URLs are built by appending "/relay/v1/..." to this base. A query or
		// fragment would swallow that path, so these are refused.
		if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
		val host = uri.host
		if (host.isNullOrEmpty()) return null
		val scheme = uri.scheme
		// URI.getHost keeps the brackets on an IPv6 literal, so "[::1]" is the form a parsed
		// loopback address takes.
		val loopback = host == "127.0.0.1" || host == "localhost" || host == "[::1]" || host == "::1"
		// The scheme comparison is exact, so an uppercase "HTTPS" is refused.
		if (scheme != "https" && !(scheme == "http" && loopback)) return null
		return raw.trimEnd('/')
	}

	/** Which speaker is behind, judged against this app's highest spoken version. */
	sealed interface Skew {
		/** What the companion declared. */
		val companionSpeaks: Int

		/** The companion declares a newer contract than this app speaks: update the app. */
		data class AppIsOlder(override val companionSpeaks: Int) : Skew

		/** Otherwise the companion is behind: update the companion on the Mac. */
		data class CompanionIsOlder(override val companionSpeaks: Int) : Skew

		companion object {
			/** [AppIsOlder] when [declared] is above the highest spoken version, else [CompanionIsOlder]. */
			fun of(declared: Int, spoken: IntRange = SPOKEN_CONTRACT_VERSIONS): Skew = when {
				// With spoken 2..2, declared 3 gives AppIsOlder. Every declared value at or below
				// 2 gives CompanionIsOlder.
				declared > spoken.last -> AppIsOlder(declared)
				else -> CompanionIsOlder(declared)
			}
		}
	}

	/** The relay roads for a room: empty if the room's relay is skewed; otherwise
	 * the declared road, or the shipped first-party road when none is declared. */
	fun fallbackRelayUrls(declared: String?, skewed: Boolean = false): List<String> = when {
		// Skew overrides a declared address, and the first-party relay is never offered in its
		// place.
		skewed -> emptyList() // no conversation before agreement
		declared != null -> listOf(declared) // the declared road only
		else -> listOf(FIRST_PARTY_RELAY_URL)
	}

	/** The relay road set for a paired companion, judged under the current law:
	 * empty under [liveSkew], otherwise [fallbackRelayUrls]. */
	fun roads(link: TaiCompanionLink): List<String> {
		val live = rearmed(link) // judge under current law
		// The input is already rearmed, so an armed link has a relay address and liveSkew returns
		// null for it.
		return fallbackRelayUrls(live.relayUrl, skewed = liveSkew(live) != null)
	}

	/** The relay a reply came in on, as a discovered road for a link that has no relay
	 * address yet (after [rearmed]). Null on any other outcome, when the link already
	 * has an address, or when the relay's base is not [acceptableUrl]. */
	fun relayDiscovery(out: SealedOutcome, link: TaiCompanionLink): String? {
		if (out !is SealedOutcome.Reply) return null
		val relay = out.road as? TaiRoad.Relay ?: return null
		val live = rearmed(link) // the stored link under current law
		if (live.relayUrl != null) return null // an address we already use is no discovery
		return acceptableUrl(relay.base)
	}

	/** Adopt a discovered road: only when [current] has no relay address and [url] is
	 * [acceptableUrl]; sets the relay address and our highest spoken contract. Returns
	 * null when nothing is adopted. */
	fun adoptDiscoveredRelay(url: String, current: TaiCompanionLink): TaiCompanionLink? {
		// Skew fields are left as they are, but rearmed and liveSkew skip them once relayUrl is
		// set.
		if (current.relayUrl != null) return null // any address we already use won't be replaced here
		val trusted = acceptableUrl(url) ?: return null
		// No contract was declared here, so our highest spoken version is assumed.
		return current.copy(
			relayUrl = trusted,
			relayContract = SPOKEN_CONTRACT_VERSIONS.last,
		)
	}

	/** Apply a companion's relay declation (`relay`, `relay_contract`,
	 * `relay_contract_min`) to [link]: an armed relay sets the address and contract;
	 * a skewed one parks in the skew fields ([relaySkewVersion]/[relaySkewUrl]/[relaySkewMin]);
	 * with no judgeable dialect all relay fields are cleared. */
	fun applyDeclaration(link: TaiCompanionLink, obj: JsonObject): TaiCompanionLink {
		val relay = string(obj, "relay")
		val raw = long(obj, "relay_contract")
		val oldestAccepted = long(obj, "relay_contract_min")
		return when (val dialect = judgeDialect(relay, raw, oldestAccepted)) {
			is Dialect.Armed -> link.copy(
				relayUrl = dialect.url,
				relayContract = dialect.version,
				relaySkewVersion = null,
				relaySkewUrl = null,
				relaySkewMin = null,
			)
			// Judged, cold: park with the declaration's own address and range.
			is Dialect.Skewed -> link.copy(
				relayUrl = null,
				relayContract = null,
				relaySkewVersion = dialect.declared,
				relaySkewUrl = acceptableUrl(relay),
				relaySkewMin = judgedContractVersion(oldestAccepted),
			)
			// A declaration without an admissible relay also drops a previously armed one, which
			// sends roads back to the first-party relay.
			Dialect.None -> link.copy(
				relayUrl = null,
				relayContract = null,
				relaySkewVersion = null,
				relaySkewUrl = null,
				relaySkewMin = null,
			)
		}
	}

	/** What an answer-long-poll round yielded. */
	sealed interface AnswerRound {
		/** A parsed reply. */
		data class Reply(val envelope: RelayCarriage) : AnswerRound

		/** No reply, or a reply that did not parse. */
		data object NothingYet : AnswerRound

		/** The body did not decode, or did not answer `ok:true`. */
		data object Refused : AnswerRound
	}

	/**
	 * Is this a companion id of the expected shape: [COMPANION_ID_HEX_LEN] lowercase hex chars?
	 */
	fun companionIdShapeOk(companionId: String): Boolean =
		companionId.length == COMPANION_ID_HEX_LEN && SessionWire.lowercaseHexShapeOk(companionId)

	const val COMPANION_ID_HEX_LEN = 16

	/** One long-poll round's longest timeout, seconds. */
	const val ANSWER_POLL_TIMEOUT_SECS = 35L

	/** The POST client timeout, seconds. */
	const val POST_TIMEOUT_SECS = 20L

	/** A round's timeout: the remaining budget, capped at [ANSWER_POLL_TIMEOUT_SECS]
	 * and floored at 1 so a spent budget still asks once. */
	fun pollRoundTimeoutSecs(remainingSecs: Long): Long =
		max(1L, min(ANSWER_POLL_TIMEOUT_SECS, remainingSecs))

	/**
	 * Longpoll pacing floor, in milliseconds.
	 */
	const val MIN_ROUND_MILLIS = 1_000L

	/**
	 * Judge one answer-long-poll round's body.
	 */
	fun parseAnswerRound(body: String): AnswerRound {
		val parsed = parseObject(body) ?: return AnswerRound.Refused // undecodable read: treated as not-serving
		if (bool(parsed, "ok")!=true) return AnswerRound.Refused
		val replyEl = parsed["reply"] ?: return AnswerRound.NothingYet
		// A JSON null reply is a JsonNull element, not a Kotlin null, so it is caught here rather
		// than on the line above.
		val reply = replyEl as? JsonObject ?: return AnswerRound.NothingYet
		// A reply that is present but unparseable counts as "nothing yet", not as a refusal.
		return RelayCarriage.parse(reply)?.let { AnswerRound.Reply(it) } ?: AnswerRound.NothingYet
	}

	/** Was the inbox handoff accepted? True only on `ok:true`. */
	fun inboxAccepted(body: String): Boolean {
		val parsed = parseObject(body) ?: return false // a garbage body never passes
		return bool(parsed, "ok")==true
	}

	/** The JSON body asking the relay for the answer to [envelopeId]. */
	fun answerAskJson(envelopeId: String): String =
		buildJsonObject { put("envelope_id", envelopeId) }.toString()

	/** The relay's answer endpoint under [base]: `[base]/relay/v1/<id>/answer`. */
	fun answerUrl(base: String, companionId: String): String = "$base/relay/v1/$companionId/answer"

	/** The relay's inbox endpoint under [base]: `[base]/relay/v1/<id>/inbox`. */
	fun inboxUrl(base: String, companionId: String): String = "$base/relay/v1/$companionId/inbox"

	/**
	 * A relay refusal folded to one short sentence, or null when the body is not a refusal:
	 * bodies over 16384 chars, undecodable bodies, `ok:true` bodies and bodies without a
	 * non-blank `error` are not. The reason is capped at 300 chars.
	 */
	fun refusalSentence(body: String): String? {
		// The length cap is checked before parsing, so an oversized body is never decoded.
		if (body.length > 16_384) return null // a refusal is small; a giant body is not one
		val parsed = parseObject(body) ?: return null
		// An absent ok counts as a refusal here as long as an error is present.
		if (bool(parsed, "ok")==true) return null
		// A blank or whitespace-only error yields no sentence. The 300-char cap applies after
		// trimming.
		val reason = string(parsed, "error")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
		return "your companion refused this: ${reason.take(300)}"
	}

	/** A Kotlin String as a JSON string literal. */
	internal fun jsonString(s: String): String = kotlinx.serialization.json.JsonPrimitive(s).toString()
}
