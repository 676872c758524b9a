package com.pelriren.wallet.ui.tai

import com.pelriren.core.CoreConstants
import com.pelriren.money.sanitizedChatLine
import com.pelriren.wallet.ui.tai.wire.Frame
import com.pelriren.wallet.ui.tai.wire.SessionError
import com.pelriren.wallet.ui.tai.wire.SessionOpen
import com.pelriren.wallet.ui.tai.wire.SessionRecord
import com.pelriren.wallet.ui.tai.wire.SessionStore
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.pelriren.wallet.ui.tai.worker.WorkerWire

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The wire side of pairing: request bodies built and replies parsed, with
 * no HTTP and no coroutines.
 *
 * The legs:
 *
 * 1. `POST {addr}/v2/handshake` with `{"v":2,"kind":"pair","msg":<hex>}`.
 *    The reply carries the companion's `msg` or an `error`.
 * 2. The confirm leg: the reply's `state:confirm`, with an optional
 *    `confirm_window_secs`.
 * 3. The verdict, as in-session data on `/v2/session`, sealing the bytes
 *    [verdictPlaintext] builds. `{"ok":false,"error":…}` refusals come
 *    back in clear instead of as a session frame.
 */
public object TaiPairingCodec {
    /** Expected length of handshake message 1, in bytes. */
    public const val MSG1_LEN = 48

    public const val HANDSHAKE_DOOR = "/v2/handshake"
    public const val SESSION_DOOR = "/v2/session"

    /** Path of the companion's pairing-revoke endpoint. */
    public const val REVOKE_PATH = "/v1/pair/revoke"

    /** Cap on the device id and device name in the identity payload. */
    public const val MAX_IDENT_CHARS = 64

    /** Upper bound on a friendly-refusal tail copied into a pairing
     *  outcome. */
    public const val MAX_REFUSAL_CHARS = 300

    /**
     * Discards session records: this codec opens a single frame and keeps
     * no session.
     */
    public object EphemeralPairingStore : SessionStore {
        /**
         * Intentionally empty; nothing opened through this store outlives the call.
         */
        override fun persist(record: SessionRecord) {}
    }

    /**
     * What a clear leg-1 reply is: the companion's next handshake message,
     * the confirm leg, or a refusal.
     */
    public sealed interface HandshakeLeg {
        /** Continue the handshake with this message payload. */
        public data class Message(val bytes: ByteArray) : HandshakeLeg {
            /**
             * Data-class equality on a ByteArray compares references. These overrides compare
             * contents, so two Messages with the same bytes are equal and hash alike.
             */
            override fun equals(other: Any?): Boolean =
                other is Message && bytes.contentEquals(other.bytes)

            override fun hashCode(): Int = bytes.contentHashCode()

            /**
             * Prints the byte values instead of the array's identity.
             */
            override fun toString(): String = "Message(bytes=${bytes.contentToString()})"
        }

        /**
         * The companion is on the confirm leg, listening for [windowSecs]
         * seconds.
         */
        public data class Confirm(val windowSecs: Long) : HandshakeLeg

        /**
         * The daemon refused (or answered outside the contract): [why], a
         * friendly line. Nothing was paired.
         */
        public data class Refused(val why: String) : HandshakeLeg
    }

    /** Confirm window used when the companion states none. */
    public const val DEFAULT_CONFIRM_WINDOW_SECS: Long = 120L

    /** Lower clamp for a companion-stated confirm window. */
    public const val MIN_CONFIRM_WINDOW_SECS: Long = 10L

    /** Upper clamp for a companion-stated confirm window. */
    public const val MAX_CONFIRM_WINDOW_SECS: Long = 600L

    /** Values of the handshake request's `kind` field. */
    public const val HANDSHAKE_KIND_PAIR = "pair"
    public const val HANDSHAKE_KIND_SESSION = "session"

    /**
     * This is the leg-1 line for ok:false when no usable error came with it.
     */
    public const val UNIFORM_REFUSAL_TEXT =
        "the companion refused this pairing attempt — check the Mac (the reason is " +
            "on its screen, and in companion.log): is an offer live? already paired? " +
            "Run `pelriren-companion --offer-pairing` for a fresh code, and scan again."

    public const val HANDSHAKE_BROKE_TEXT =
        "the pairing handshake broke on this phone — try again."

    public const val HANDSHAKE_START_FAILED_TEXT =
        "couldn't start the pairing handshake on this phone — try again."

    public const val STATIC_KEY_REFUSED_TEXT =
        "this phone couldn't open its wire identity to start pairing — nothing was " +
            "sent and the code is still good. Try again."

    public const val OUTSIDE_CONTRACT_TEXT =
        "the companion replied outside the pairing contract"

    public const val NO_SUCH_DOOR_TEXT = "the companion has no such door"

    public const val CONFIRM_UNREACHABLE_TEXT =
        "couldn't reach the companion to finish pairing — same network, still " +
            "running? The code expires there on its own; offer again if this keeps happening."

    public const val CONFIRM_SILENT_TEXT =
        "the companion took the confirmation but no verdict came back in time — " +
            "the code is still on both screens; try again, or offer again if this keeps happening."

    /**
     * This is the verdict line for a clear ok:false that carries no error.
     */
    public const val CONFIRM_REFUSED_UNIFORM_TEXT =
        "the companion refused the confirmation — check the Mac (the reason is on " +
            "its screen, and in companion.log): a closed window, a rejected code. Then " +
            "offer again if needed."

    public const val COULD_NOT_SEAL_TEXT =
        "could not seal the confirmation — start the pairing again"

    public const val PHONE_BUG_TEXT =
        "this phone sent its confirmation without identifying itself — that's a bug " +
            "in the app, not on your Mac, and nothing was paired. Update the app, then " +
            "run `pelriren-companion --offer-pairing` for a fresh code."

    public const val HANDSHAKE_SILENT_TEXT =
        "no answer came back in time — the Mac may still be starting, or this " +
            "network may be dropping it. The code is still on the Mac's screen; try " +
            "again, or offer a fresh one."

    public const val BAD_SECRET_TEXT =
        "that pairing code doesn't carry a usable secret — run " +
            "`pelriren-companion --offer-pairing` on the Mac for a fresh one."

    public const val NEWER_COMPANION_TEXT =
        "that pairing code is from a newer pelriren-companion than this app understands " +
            "— update pelriren on this phone, then offer again."

    public const val OLDER_COMPANION_TEXT =
        "that pairing code is from an older pelriren-companion — update pelriren-companion " +
            "on the Mac and offer again."

    public const val BAD_COMPANION_ID_TEXT =
        "that pairing code doesn't name a companion the way pelriren-companion does — " +
            "run `pelriren-companion --offer-pairing` on the Mac for a fresh one."

    public const val BAD_SAVED_ADDRESS_TEXT =
        "this companion's saved address doesn't look usable — forget the companion " +
            "and pair it again"

    public const val REVOKE_UNREACHABLE_TEXT =
        "couldn't reach the companion to clear its half of the pairing — this phone " +
            "still forgets it. If a later re-pair says 'already paired', run " +
            "`pelriren-companion unpair` on the Mac."

    public const val SESSION_START_FAILED_TEXT =
        "the pairing session couldn't start — try again."

    public const val NO_REASON_TEXT = "the companion said no without a reason — try again"

    public const val NO_REASON_OFFER_TEXT =
        "the companion said no without a reason — start a fresh offer on the Mac " +
            "and pair again"

    public const val RETIRED_TOKEN_WIRE_TEXT =
        "this companion still speaks the retired token wire — update " +
            "pelriren-companion on the Mac and pair again"

    public const val NO_IDENTITY_KEY_TEXT =
        "the companion never proved an identity key — nothing was paired."

    public const val MSG2_DID_NOT_OPEN_TEXT =
        "the companion's pairing answer didn't open under this QR's secret — " +
            "something interfered, or the offer went stale. Run " +
            "`pelriren-companion --offer-pairing` for a fresh code."

    public const val OUTSIDE_CONTRACT_NOTHING_PAIRED_TEXT =
        "the companion replied outside the pairing contract — nothing was paired."

    public const val SAVED_ADDRESS_UNUSABLE_AT_CONFIRM_TEXT =
        "this companion's saved address doesn't look usable — start the pairing again"

    public const val NO_CONFIRM_STEP_TEXT =
        "this companion pairs without the code match, and this app won't — " +
            "nothing was paired. Update the companion, run `pelriren-companion " +
            "--offer-pairing`, and pair again."

    /** JSON key for the optional payout node id in the identity payload. */
    public const val PAYOUT_NODE_ID_FIELD = "payout_node_id"

    /**
     * The leg-1 POST body: `{"v":2,"kind":<kind>,"msg":<hex>}`.
     */
    public fun handshakeRequestJson(message: ByteArray, kind: String = HANDSHAKE_KIND_PAIR): String =
        buildJsonObject {
            // The version is always 2, whichever kind is sent.
            put("v", CoreConstants.COMPANION_HANDSHAKE_WIRE_VERSION)
            put("kind", kind)
            put("msg", SessionWire.hex(message))
        }.toString()

    /**
     * The phone's identity payload: device id and name, each capped at
     * [MAX_IDENT_CHARS], plus [payoutNodeId] trimmed and lowercased when it
     * looks like a node id.
     */
    public fun identityPayloadJson(
        deviceId: String,
        deviceName: String,
        payoutNodeId: String? = null,
    ): String =
        buildJsonObject {
            // take keeps values at or under the cap whole and cuts longer ones to the first 64
            // chars.
            put("device_id", deviceId.take(MAX_IDENT_CHARS))
            put("device_name", deviceName.take(MAX_IDENT_CHARS))
            // Trimming and lowercasing happen before the check, so " AB12… " is tested as "ab12…".
            // A null or non-matching value omits the field entirely rather than sending it empty.
            val node = payoutNodeId?.trim()?.lowercase()?.takeIf(WorkerWire::looksLikeNodeId)
            if (node != null) put(PAYOUT_NODE_ID_FIELD, node)
        }.toString()

    /** The verdict plaintext sealed into the session: `{"confirm": bool}` as UTF-8. */
    public fun verdictPlaintext(confirm: Boolean): ByteArray =
        buildJsonObject {
            // For example, true seals the bytes of {"confirm":true}.
            put("confirm", confirm)
        }.toString().toByteArray(Charsets.UTF_8)

    /**
     * Read a clear handshake reply:
     *
     * - a non-JSON body → [HandshakeLeg.Refused], outside the contract;
     * - `{"error":…}` whose reason survives sanitization → [HandshakeLeg.Refused]
     *   with that reason, sanitized + capped;
     * - `{"ok":false}` → [HandshakeLeg.Refused] with the uniform line;
     * - `{"msg":<hex>}` → [HandshakeLeg.Message] with the decoded bytes, or a
     *   refusal if the hex does not decode;
     * - `{"state":"confirm"…}` → [HandshakeLeg.Confirm] with the clamped
     *   window;
     * - anything else → [HandshakeLeg.Refused], outside the contract.
     */
    public fun parseHandshakeReply(body: String): HandshakeLeg {
        // A body that is not a JSON object refuses before any field is read.
        val fields = parseObject(body)
            ?: return HandshakeLeg.Refused(OUTSIDE_CONTRACT_NOTHING_PAIRED_TEXT)

        // The error field is read before everything else, so a reply carrying both an error and a
        // msg is a refusal. An error that sanitizes to nothing does not refuse here; it falls
        // through to the checks below.
        fields.string("error")?.let { raw ->
            val reason = sanitizedChatLine(raw, MAX_REFUSAL_CHARS)
            if (!reason.isNullOrEmpty()) return HandshakeLeg.Refused(reason)
        }

        // This is checked before msg and state, so an ok:false reply refuses even if it also
        // carries a msg or state:confirm.
        if (fields.bool("ok") == false) {
            return HandshakeLeg.Refused(UNIFORM_REFUSAL_TEXT)
        }

        // The msg field wins over state:confirm when both are present. A msg that is not valid hex
        // refuses rather than yielding an empty Message.
        fields.string("msg")?.let { hex ->
            val bytes = SessionWire.unhex(hex)
                ?: return HandshakeLeg.Refused(OUTSIDE_CONTRACT_NOTHING_PAIRED_TEXT)
            return HandshakeLeg.Message(bytes)
        }

        if (fields.string("state") == "confirm") {
            return HandshakeLeg.Confirm(confirmWindowSecs(fields.long("confirm_window_secs")))
        }

        // A JSON object with none of error, ok:false, msg or state:confirm lands here.
        return HandshakeLeg.Refused(OUTSIDE_CONTRACT_NOTHING_PAIRED_TEXT)
    }

    /**
     * Classify the companion's reply to the sealed verdict. A clear
     * `{"ok":false}` refusal is classified by [parsePairAck] when it carries
     * an error, else gets the uniform refusal line. Otherwise the body is a
     * session frame, opened without persisting anything, whose plaintext
     * `state` says paired, cancelled or waiting-companion.
     */
    public fun parseVerdictReply(
        status: Int,
        body: String,
        exchange: TaiPairExchange,
        now: Long,
    ): TaiVerdictOutcome {
        // Refusals that arrive in clear rather than as a session frame.
        parseObject(body)?.let { rejection ->
            if (rejection.bool("ok") == false) {
                // Only a raw, non-empty error is handed to parsePairAck. parsePairAck sanitizes it
                // again, so a reason that sanitizes to empty gets a line chosen by status instead.
                // The kind also follows status, so a 401 is PHONE_BUG even when a reason was
                // given.
                val reason = rejection.string("error")
                if (!reason.isNullOrEmpty()) {
                    return when (val ack = parsePairAck(status, body)) {
                        is TaiConfirmOutcome.Refused ->
                            TaiVerdictOutcome.Refused(ack.why, ack.kind)
                        // parsePairAck returns Confirmed only for ok:true, and this body has
                        // ok:false. The branch is here so the when stays exhaustive.
                        TaiConfirmOutcome.Confirmed ->
                            TaiVerdictOutcome.Refused(
                                OUTSIDE_CONTRACT_TEXT,
                                TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT,
                            )
                    }
                }
                // An ok:false reply with no error is DAEMON_SAID_NO whatever the HTTP status is.
                return TaiVerdictOutcome.Refused(
                    CONFIRM_REFUSED_UNIFORM_TEXT,
                    TaiConfirmOutcome.Kind.DAEMON_SAID_NO,
                )
            }
        }

        // A JSON body without ok:false (including ok:true in clear) is not accepted as a verdict;
        // it must parse as a session frame.
        val frame = try {
            Frame.parse(body)
        } catch (e: SessionError) {
            return TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)
        }

        val opened = try {
            // The no-op store means opening the frame records nothing. Any result other than
            // Accepted counts as outside the contract.
            exchange.session.open(frame, EphemeralPairingStore) as? SessionOpen.Accepted
                ?: return TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)
        } catch (e: SessionError) {
            return TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)
        }
        // An accepted frame with no plaintext carries no verdict to read.
        val plaintext = opened.plaintext?.toString(Charsets.UTF_8)
            ?: return TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)

        val plainFields = parseObject(plaintext)
            ?: return TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)

        // The state is checked before parsePairResponse sees the plaintext. Only "paired" goes on
        // to the full parse; cancelled and waiting-companion return without one.
        when (plainFields.string("state")) {
            "cancelled" -> return TaiVerdictOutcome.Cancelled
            "waiting-companion" -> return TaiVerdictOutcome.WaitingCompanion
            "paired" -> Unit
            else -> return TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)
        }

        // The same decrypted plaintext is checked against this exchange's payload and device id.
        return when (val paired = TaiCompanionWire.parsePairResponse(
            plaintext,
            exchange.payload,
            exchange.deviceId,
            now,
        )) {
            is TaiPairOutcome.Paired -> {
                // Record both static public keys, hex-encoded, on the link.
                val link = paired.link.copy(
                    companionStaticPub = SessionWire.hex(exchange.companionStaticPub),
                    phoneStaticPub = SessionWire.hex(exchange.phoneStaticPub),
                )
                // The returned link is the copy carrying both static keys, not the one
                // parsePairResponse built.
                TaiVerdictOutcome.Paired(link)
            }
            is TaiPairOutcome.Refused ->
                TaiVerdictOutcome.Refused(paired.why, TaiConfirmOutcome.Kind.DAEMON_SAID_NO)
            is AwaitingConfirmation ->
                // Still awaiting confirmation after a verdict is outside the contract.
                TaiVerdictOutcome.Refused(OUTSIDE_CONTRACT_TEXT, TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT)
        }
    }

    /** True iff [code] is exactly six decimal digits. */
    public fun confirmCodeIsValid(code: String): Boolean =
        code.length == 6 && code.all { it in '0'..'9' }

    /** The 6-digit code with a space at the middle for legibility — digits
     *  untouched. Non-6-char input passes through unchanged. */
    public fun displayCode(code: String): String =
        if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    /**
     * The confirm-leg window: [DEFAULT_CONFIRM_WINDOW_SECS] when none is
     * declared, else the declared figure clamped to
     * [MIN_CONFIRM_WINDOW_SECS]..[MAX_CONFIRM_WINDOW_SECS].
     */
    public fun confirmWindowSecs(declared: Long?): Long =
        when (declared) {
            // An absent window gets 120. A stated one is clamped: 5 → 10, 90 → 90, 3600 → 600, and
            // 0 or negative → 10.
            null -> DEFAULT_CONFIRM_WINDOW_SECS
            else -> declared.coerceIn(MIN_CONFIRM_WINDOW_SECS, MAX_CONFIRM_WINDOW_SECS)
        }

    /** Classify the verdict's POST acknowledgement into a confirm outcome.
     *  `{"ok":true}` is the only success; a 401 is always a phone bug;
     *  otherwise the sanitized reason when one survives, else a line by
     *  status. */
    public fun parsePairAck(status: Int, body: String): TaiConfirmOutcome {
        val fields = parseObject(body)
        // ok:true is success under any HTTP status, including 4xx and 5xx.
        if (fields != null && fields.bool("ok") == true) return TaiConfirmOutcome.Confirmed

        // A reason that sanitizes to empty is treated as absent, so the status fallbacks below
        // apply.
        val reason = fields?.string("error")?.let { sanitizedChatLine(it, MAX_REFUSAL_CHARS) }?.takeIf { it.isNotEmpty() }
        return when (status) {
            // A 401 ignores any reason the companion sent.
            401 -> TaiConfirmOutcome.Refused(
                "this phone sent its confirmation without identifying itself — " +
                    "that's a bug in the app, not on your Mac, and nothing was paired. " +
                    "Update the app, then run `pelriren-companion --offer-pairing` " +
                    "for a fresh code.",
                TaiConfirmOutcome.Kind.PHONE_BUG,
            )
            // For 404 and 405, the companion's own reason is preferred over the generic line.
            404, 405 -> TaiConfirmOutcome.Refused(
                reason ?: "the companion has no such door",
                TaiConfirmOutcome.Kind.NO_SUCH_DOOR,
            )
            else -> if (fields == null) {
                // Any other status with a non-JSON body is outside the contract. A JSON body that
                // lacks ok:true is read as a refusal.
                TaiConfirmOutcome.Refused(
                    "the companion replied outside the pairing contract",
                    TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT,
                )
            } else {
                TaiConfirmOutcome.Refused(
                    reason ?: "the companion said no without a reason — try again",
                    TaiConfirmOutcome.Kind.DAEMON_SAID_NO,
                )
            }
        }
    }

}
