package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SessionWire
import kotlinx.serialization.json.JsonObject

/**
 * The inbound pairing payload: the typed fields read from a companion's decoded pairing string (the
 * endpoint, the companion id, the one-time secret and an optional relay).
 *
 * The 64-hex-char PAIR_SECRET is secret material: it must never be logged, surfaced in an error, or
 * echoed. [toString] is overridden so an accidental `"$payload"` interpolation cannot leak it.
 *
 * Version skew: a payload with `v` above [EXPECTED_VERSION] is a newer companion; a payload below
 * [EXPECTED_VERSION] (or without `v`) is an older companion. Both are distinguished from a
 * structurally-malformed string. The parse is pure (no clock, no randomness).
 */
data class TaiPairPayload(
    val v: Int,
    val kind: String,
    val endpoint: String,
    val companionId: String,
    val secret: String,
    val relay: String?,
    val mint: TaiMintedBootstrap? = null,
) {
    companion object {
        /** The pairing protocol version this build speaks; a payload above it is a newer companion. */
        const val EXPECTED_VERSION: Int = 2

        /** The `kind` sentinel that marks a string as an pelriren companion pairing payload. */
        const val EXPECTED_KIND: String = "pelriren-companion-pair"

        /** Hex chars in a valid PAIR_SECRET: 64 lowercase hex. */
        const val SECRET_HEX_LEN: Int = 64

        /** Cap on the UTF-8 size of the trimmed input, checked before JSON parsing. */
        const val MAX_PAYLOAD_BYTES: Int = 8 * 1024

        /**
         * Parse a decoded pairing string into a [TaiPairPayload], or null when [judge] does not
         * return [TaiPairPayloadVerdict.Ok].
         *
         * Callers that must tell the failure reasons apart use [judge].
         *
         * @param text The decoded pairing string (any surrounding whitespace tolerated).
         * @return The parsed payload, or null for any non-Ok verdict.
         */
        fun parse(text: String): TaiPairPayload? = (judge(text) as? TaiPairPayloadVerdict.Ok)?.payload

        /**
         * Judge a decoded pairing string into a [TaiPairPayloadVerdict], distinguishing a
         * malformed string, an older companion (below [EXPECTED_VERSION] / no `v`), a newer
         * companion (above [EXPECTED_VERSION]), a bad secret, a bad companion id, and a valid payload.
         *
         * @param text The decoded pairing string (any surrounding whitespace tolerated).
         * @return The judged verdict.
         */
        fun judge(text: String): TaiPairPayloadVerdict {
            val trimmed = text.trim()
            val bytes = trimmed.toByteArray(Charsets.UTF_8)
            // The cap counts UTF-8 bytes of the trimmed text, so multibyte characters weigh more:
            // 8192 ASCII characters pass, 8193 do not.
            if (bytes.size > MAX_PAYLOAD_BYTES) return TaiPairPayloadVerdict.NotAPayload

            val obj: JsonObject = parseObject(trimmed) ?: return TaiPairPayloadVerdict.NotAPayload

            // Kind is checked before version, so a foreign JSON object carrying a `v` is reported
            // as NotAPayload, never as a companion mismatch.
            if (string(obj, "kind") != EXPECTED_KIND) return TaiPairPayloadVerdict.NotAPayload
            val version = int(obj, "v")
            // A missing `v` counts as older: with EXPECTED_VERSION 2, no `v` or v=1 gives
            // OlderCompanion, and v=3 gives NewerCompanion.
            if (version == null || version < EXPECTED_VERSION) return TaiPairPayloadVerdict.OlderCompanion
            if (version > EXPECTED_VERSION) return TaiPairPayloadVerdict.NewerCompanion
            // Fields are read only after the version matches, so a newer companion with a changed
            // field set still gets NewerCompanion.
            val endpoint = string(obj, "endpoint") ?: return TaiPairPayloadVerdict.NotAPayload
            val secret = string(obj, "secret") ?: return TaiPairPayloadVerdict.NotAPayload
            val companionId = string(obj, "companion_id") ?: return TaiPairPayloadVerdict.NotAPayload
            // An empty endpoint or secret is NotAPayload. The first failing check decides the
            // verdict, so a bad secret outranks a bad companion id.
            if (endpoint.isEmpty() || secret.isEmpty()) return TaiPairPayloadVerdict.NotAPayload
            // The secret must be exactly 64 lowercase hex chars.
            if (secret.length != SECRET_HEX_LEN || !SessionWire.lowercaseHexShapeOk(secret)) {
                return TaiPairPayloadVerdict.BadSecret
            }
            // A malformed companion id faults the whole payload.
            if (!TaiRelayLaw.companionIdShapeOk(companionId)) return TaiPairPayloadVerdict.BadCompanionId
            // kind is stored as the constant and relay stays optional; parsing never sets mint, so
            // it is always null here.
            return TaiPairPayloadVerdict.Ok(
                TaiPairPayload(
                    v = version,
                    kind = EXPECTED_KIND,
                    endpoint = endpoint,
                    companionId = companionId,
                    secret = secret,
                    relay = string(obj, "relay"),
                ),
            )
        }
    }

    /** The PAIR_SECRET is never printed. */
    override fun toString(): String = "TaiPairPayload(v=$v, kind=$kind, endpoint=$endpoint, companionId=$companionId, secret=<redacted>, relay=$relay, mint=$mint)"
}
