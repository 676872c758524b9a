package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.i18n.L10n
import com.pelriren.wallet.ui.i18n.RuledEnglish
import com.pelriren.wallet.ui.tai.worker.WireNumbers
import com.pelriren.wallet.ui.tai.worker.WorkerRoad
import kotlinx.serialization.json.JsonObject

/**
 * The wire questions of tai's hosted erase: what the button sends to
 * the companion, and what the companion's answer means when it comes
 * back, plus the sentences the screens show for each outcome.
 *
 * One sentence per hosted state, no state sharing another's words.
 * Silences, unknown refusal codes and unknown answer shapes all land on
 * sentences flagged as trouble (the `true` half of
 * [hostedEraseSentence]'s pair); only an erased or already-erased answer
 * reads as a success.
 */
object TaiEraseWire {

    /** The op name of the hosted erase. */
    const val ERASE_HOSTED_OP: String = "erase-hosted"

    /** How long the hosted-erase ask waits for an answer, in seconds. */
    const val ERASE_TIMEOUT_SECS: Long = 8

    /** The refusal codes this build has a sentence for. */
    val ERASE_REFUSAL_CODES: List<String> =
        listOf("erase_wrong_op", "erase_not_hosted", "erase_unavailable", "erase_incomplete")

    /** The two `state` words a success can carry; any other word parses
     *  as [EraseReply.UnknownState] so it can't read as an erase. */
    val ERASE_STATES: List<String> = listOf("erased", "already-erased")

    // ---- The wire questions

    /** The wire line for the hosted erase: `{"op":"erase-hosted"}`. */
    fun eraseHostedOpBody(): String = """{"op":"erase-hosted"}"""

    // ---- The wire answers

    /** What the companion's answer to the hosted erase means. */
    sealed interface EraseReply {
        /** `{"ok":true,"state":"erased",...}` — with the wipe counts. */
        data class Erased(
            val chatTurns: Long,
            val storedReplies: Long,
            val followup: Boolean,
            val ledgered: Boolean,
        ) : EraseReply

        /** `{"ok":true,"state":"already-erased"}`. */
        data object AlreadyErased : EraseReply

        /** `{"ok":false,"reason_code":<word>}` — the word, or "unknown"
         *  when it is missing, empty or longer than 64 characters. */
        data class Refused(val code: String) : EraseReply

        /** No answer, or an answer that couldn't be parsed. */
        data object NoAnswer : EraseReply

        /** `{"ok":true,"state":<unknown word>}`. */
        data object UnknownState : EraseReply

        /** No `ok` flag, but a numeric `status` and an object `body`:
         *  the unwrapped answer of a companion older than this op. */
        data object CompanionOutdated : EraseReply
    }

    /** Parse an answer body into the sealed grammar; null = unknown
     *  shape. */
    fun parseEraseReply(body: String): EraseReply? {
        // A body that isn't a JSON object is an unknown shape, like any other null result from
        // this function.
        val obj = parseObject(body) ?: return null
        when (WireNumbers.bool(obj["ok"])) {
            // Missing counts read as 0 and missing flags as false, so a bare
            // {"ok":true,"state":"erased"} still parses as Erased(0, 0, false, false).
            true -> return when (string(obj, "state")) {
                "erased" -> EraseReply.Erased(
                    chatTurns = WireNumbers.whole(obj["chat_turns_wiped"]) ?: 0,
                    storedReplies = WireNumbers.whole(obj["stored_replies_wiped"]) ?: 0,
                    followup = WireNumbers.bool(obj["followup_wiped"]) ?: false,
                    ledgered = WireNumbers.bool(obj["ledgered"]) ?: false,
                )
                "already-erased" -> EraseReply.AlreadyErased
                // An ok:true answer without a state returns here, so it never reaches the
                // older-shape check below; eraseHosted turns this null into NoAnswer.
                null -> null // no state field → unknown shape
                else -> EraseReply.UnknownState
            }
            // Once ok is false the answer is always Refused, whatever else it carries, even a
            // "state":"erased".
            false -> {
                // Codes outside 1..64 characters collapse to "unknown", e.g. "" or a 65-character
                // word. The fallback refusal sentence interpolates the code, so this keeps that
                // sentence bounded.
                val code = string(obj, "reason_code")
                    ?.takeIf { it.length in 1..64 }
                    ?: "unknown"
                return EraseReply.Refused(code)
            }
            // No return in this branch: only a null ok flag falls through to the status/body
            // check. Both other branches always return.
            null -> {}
        }
        // No ok flag: an unwrapped status/body answer comes from an
        // older companion.
        if (WireNumbers.whole(obj["status"]) != null && obj["body"] is JsonObject) {
            // Both parts are required: {"status":200,"body":{}} lands here, but {"status":200}
            // alone or a string body returns null.
            return EraseReply.CompanionOutdated
        }
        // Every unmatched shape ends as null, which eraseHosted reports as NoAnswer rather than as
        // any success.
        return null
    }

    /** Ask the companion to erase its hosted copy. Anything but a
     *  parseable reply becomes [EraseReply.NoAnswer]. */
    internal suspend fun eraseHosted(road: WorkerRoad, link: TaiCompanionLink): EraseReply =
        when (val o = road.askOp(eraseHostedOpBody(), link, ERASE_TIMEOUT_SECS)) {
            is SealedOutcome.Reply -> parseEraseReply(o.reply.body) ?: EraseReply.NoAnswer
            is SealedOutcome.Refused, is SealedOutcome.Silent, is SealedOutcome.Unreachable ->
                EraseReply.NoAnswer
        }

    // ---- The sentences

    /** The own-Mac sentence: the erase wipes this phone only. */
    fun eraseOwnMacSentence(): String =
        "tai's companion runs on your own Mac, not on our machine, so this wipes this phone only — " +
            "on the Mac, pelriren-companion unpair clears its side."

    /** The sentence for the erase road: only the own-Mac road has one. */
    fun roadSentence(road: TaiMemoryModel.EraseRoad): String? = when (road) {
        // The hosted road's words come from the hosted-erase state via hostedEraseSentence, not
        // from the road.
        TaiMemoryModel.EraseRoad.Unpaired, TaiMemoryModel.EraseRoad.Hosted -> null
        TaiMemoryModel.EraseRoad.OwnMac -> eraseOwnMacSentence()
    }

    /** The sentence for a hosted-erase state, paired with whether it
     *  reports trouble; null while idle. */
    fun hostedEraseSentence(erase: TaiMemoryModel.HostedErase): Pair<String, Boolean>? = when (erase) {
        // The flag is true exactly for Refused, Unreachable, CompanionOutdated and UnknownAnswer;
        // Asking and both successes carry false.
        TaiMemoryModel.HostedErase.Idle -> null
        TaiMemoryModel.HostedErase.Asking -> eraseHostedAskingSentence() to false
        is TaiMemoryModel.HostedErase.Erased -> eraseHostedErasedSentence() to false
        TaiMemoryModel.HostedErase.AlreadyErased -> eraseHostedAlreadyErasedSentence() to false
        is TaiMemoryModel.HostedErase.Refused -> eraseHostedRefusalSentence(erase.code) to true
        TaiMemoryModel.HostedErase.Unreachable -> eraseHostedUnreachableSentence() to true
        TaiMemoryModel.HostedErase.CompanionOutdated -> eraseHostedCompanionOutdatedSentence() to true
        TaiMemoryModel.HostedErase.UnknownAnswer -> eraseHostedUnknownAnswerSentence() to true
    }

    /** Shown while the ask is in flight. */
    fun eraseHostedAskingSentence(): String =
        "asking our machine to erase its copy of your chat…"

    /** `{"ok":true,"state":"erased"}` — what was wiped, and that posted
     *  questions stay public. */
    fun eraseHostedErasedSentence(): String =
        "Our machine wiped the chat it was holding and the answers it had stored. " +
            "Questions tai already posted on the public board stay public — our machine can't take those back."

    /** `{"ok":true,"state":"already-erased"}`. */
    fun eraseHostedAlreadyErasedSentence(): String =
        "Our machine had nothing left to erase."

    /** No answer came back: this phone is wiped, the hosted copy may
     *  still stand. */
    fun eraseHostedUnreachableSentence(): String =
        "our machine didn't answer — this phone is wiped, but our machine's copy may still stand; " +
            "tap Erase everything again when it's reachable."

    /** The sentence for each known refusal code, and a fallback naming
     *  an unknown one. */
    fun eraseHostedRefusalSentence(code: String): String = when (code) {
        "erase_wrong_op" ->
            "our machine didn't recognise this app's ask — nothing was erased there; update the app."
        "erase_not_hosted" ->
            "tai's companion says it runs on its owner's own machine, not on ours — nothing was erased there. " +
                "On that machine, pelriren-companion unpair is the way out."
        "erase_unavailable" ->
            "our machine couldn't reach its own chat memory from this door — nothing was erased there; try again later."
        "erase_incomplete" ->
            "our machine wiped the chat from its memory, but couldn't rewrite its stored answers off its disk — " +
                "tap Erase everything again."
        else ->
            "our machine refused for a reason this app doesn't know yet ($code) — nothing was erased there; " +
                "update the app."
    }

    /** The companion answered in its older unwrapped shape. */
    fun eraseHostedCompanionOutdatedSentence(): String =
        "the companion on our machine is older than this app and can't take an erase yet — " +
            "this phone is wiped; our machine's copy still stands."

    /** An answer whose state this build doesn't know. */
    fun eraseHostedUnknownAnswerSentence(): String =
        "our machine answered in a shape this app doesn't know — update the app."

    /** The erase card's title: the ruled hosted title on the hosted
     *  road, the sovereign title otherwise. */
    fun eraseFaceTitle(
        road: TaiMemoryModel.EraseRoad,
        render: (L10n.Ruled) -> String,
    ): String = if (road == TaiMemoryModel.EraseRoad.Hosted) {
        // render is only invoked on the hosted road; the sovereign title is a plain constant that
        // never passes through it.
        render(HOSTED_CARD_TITLE)
    } else {
        ERASE_SOVEREIGN_TITLE
    }

    /** The erase card's body paragraphs for the same roads. */
    fun eraseFaceParagraphs(
        road: TaiMemoryModel.EraseRoad,
        render: (L10n.Ruled) -> String,
    ): List<String> = if (road == TaiMemoryModel.EraseRoad.Hosted) {
        // One rendered string per ruled paragraph, in HOSTED_CARD's order, so four paragraphs.
        HOSTED_CARD.map(render)
    } else {
        // The non-hosted card always has exactly one paragraph.
        listOf(ERASE_WHOLE_TRUTH_RULED)
    }

    // ---- The card copy

    /** The sovereign erase title. */
    const val ERASE_SOVEREIGN_TITLE: String = "Erase tai's memory"

    /** The sovereign erase card's full sentence. */
    const val ERASE_WHOLE_TRUTH_RULED: String =
        "Every message and every fact is deleted from this phone, and the key that sealed them is destroyed. " +
            "There is no copy anywhere else. This cannot be undone."

    /** The hosted erase card's title and paragraphs. */
    val HOSTED_CARD_TITLE: L10n.Ruled get() = RuledEnglish.taiEraseHostedCardTitle
    /**
     * A getter, so each read builds a fresh list from RuledEnglish rather than holding one stored
     * list.
     */
    val HOSTED_CARD: List<L10n.Ruled> get() = listOf(
        RuledEnglish.taiEraseHostedCard1,
        RuledEnglish.taiEraseHostedCard2,
        RuledEnglish.taiEraseHostedCard3,
        RuledEnglish.taiEraseHostedCard4,
    )
}
