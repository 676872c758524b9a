package com.pelriren.wallet.net

import com.pelriren.wallet.LspDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The update manifest's wire format, parsed strictly: a manifest with unknown, missing or
 * non-canonical fields is malformed rather than partly obeyed.
 *
 * The document is `{ "manifest": { ... }, "signature": "…" }`. The signature covers the canonical
 * bytes of the MANIFEST, not of the whole document.
 */
object UpdateManifestCodec {

    /** Where the manifest is fetched from, derived from [LspDirectory]'s first-party staging host. */
    val MANIFEST_URL: String =
        "https://${LspDirectory.firstPartyStaging.host}/android/update.json"

    /** Signed-field names in canonical (byte) order. */
    val SIGNED_FIELDS: List<String> = listOf(
        "apk_sha256", "apk_url", "min_supported_version_code", "signed_at", "version_code", "version_name",
    )

    /** The Ed25519 public key this build verifies manifests against. */
    const val PUBLIC_KEY_HEX: String =
        "457c0b94efb468a6d2723d0b6723548f27d7e9e2e284f20a261b8785537b9d1d"

    /** The inert all-zero key; [verify] answers [ManifestVerdict.NoKey] when given it. */
    const val PLACEHOLDER_PUBLIC_KEY_HEX: String =
        "0000000000000000000000000000000000000000000000000000000000000000"

    /** True if [publicKeyHex] is the inert placeholder key. */
    fun isPlaceholderKey(publicKeyHex: String = PUBLIC_KEY_HEX): Boolean =
        publicKeyHex == PLACEHOLDER_PUBLIC_KEY_HEX

    // Printable ASCII without `"` and `\`, so a field embeds in the canonical JSON unescaped.
    private val CANONICAL_STRING = Regex("[\\x20-\\x21\\x23-\\x5B\\x5D-\\x7E]{1,512}")
    private val HEX_64 = Regex("[0-9a-f]{64}")
    private val HEX_128 = Regex("[0-9a-f]{128}")
    private val RFC3339_UTC = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z")

    /** The exact bytes the server signed: keys sorted, no whitespace, integers bare. */
    fun canonicalBytes(m: UpdateManifest): ByteArray {
        // Fields are embedded without escaping. This is sound only because parse admits strings
        // matching CANONICAL_STRING, which excludes quote and backslash. Keys must stay in
        // SIGNED_FIELDS order, or the signature will not match.
        val s = "{\"apk_sha256\":\"${m.apkSha256}\"" +
            ",\"apk_url\":\"${m.apkUrl}\"" +
            ",\"min_supported_version_code\":${m.minSupportedVersionCode}" +
            ",\"signed_at\":\"${m.signedAt}\"" +
            ",\"version_code\":${m.versionCode}" +
            ",\"version_name\":\"${m.versionName}\"}"
        return s.toByteArray(Charsets.US_ASCII)
    }

    fun parse(body: String): ParseOutcome {
        fun bad(why: String) = ParseOutcome.Bad(ManifestVerdict.Malformed(why))

        // Any parse exception maps to the same verdict as a non-object body.
        val top = runCatching { Json.parseToJsonElement(body) }.getOrElse { return bad("not a JSON object") }
        val obj = top as? JsonObject ?: return bad("not a JSON object")
        // Keys beyond the two expected, or missing ones, make the document malformed.
        if (obj.keys != setOf("manifest", "signature")) {
            return bad("top level must carry exactly `manifest` and `signature`")
        }
        val man = obj["manifest"] as? JsonObject ?: return bad("`manifest` is not an object")
        if (man.keys != SIGNED_FIELDS.toSet()) {
            val extra = man.keys - SIGNED_FIELDS.toSet()
            val missing = SIGNED_FIELDS.toSet() - man.keys
            return bad(
                "`manifest` carries the wrong fields" +
                    (if (missing.isEmpty()) "" else " — missing ${missing.sorted()}") +
                    (if (extra.isEmpty()) "" else " — unexpected ${extra.sorted()}"),
            )
        }

        // Each field must already be in canonical form, so the bytes checked against the signature
        // are the bytes that were received.
        val versionCode = man.integer("version_code")
            ?.takeIf { it >= 1L }
            ?: return bad("`version_code` must be a positive integer")
        // Depends on versionCode being parsed first, since its upper bound is that value. With
        // version_code 7, values 1 through 7 pass.
        val minSupported = man.integer("min_supported_version_code")
            ?.takeIf { it in 1L..versionCode }
            ?: return bad("`min_supported_version_code` must be a positive integer no greater than `version_code`")
        val versionName = man.string("version_name")
            ?.takeIf { it.length <= 64 }
            ?: return bad("`version_name` must be a short printable ASCII string")
        val apkUrl = man.string("apk_url")
            ?.takeIf { it.startsWith("https://") && it.length > "https://".length }
            ?: return bad("`apk_url` must be an https URL")
        val apkSha256 = man.string("apk_sha256")
            ?.takeIf { it.matches(HEX_64) }
            ?: return bad("`apk_sha256` must be 64 lowercase hex characters")
        val signedAt = man.string("signed_at")
            ?.takeIf { it.matches(RFC3339_UTC) }
            ?: return bad("`signed_at` must be an RFC 3339 UTC stamp like 2026-09-05T12:00:00Z")
        // 128 hex characters decode to the 64-byte signature.
        val signature = (obj["signature"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.matches(HEX_128) }
            ?: return bad("`signature` must be 128 lowercase hex characters")

        return ParseOutcome.Ok(
            Parsed(
                UpdateManifest(versionCode, versionName, apkUrl, apkSha256, minSupported, signedAt),
                hexToBytes(signature),
            ),
        )
    }

    /**
     * A string field in canonical printable ASCII, or null. Non-string scalars are rejected rather
     * than coerced through `content`.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.takeIf { it.matches(CANONICAL_STRING) }

    /**
     * An integer field, or null. Strings are rejected, and the value must render back to exactly
     * the received text, so the canonical bytes match the wire.
     */
    private fun JsonObject.integer(key: String): Long? {
        val p = this[key] as? JsonPrimitive ?: return null
        if (p.isString) return null
        val n = p.longOrNull ?: return null
        // The value must render back to the same text it was read from. For example, 007 reads as
        // 7 but renders as "7", so it is rejected. Otherwise the rebuilt bytes would differ from
        // the ones signed.
        return if (p.content == n.toString()) n else null
    }

    /** Parse and verify in one call. */
    fun verify(
        body: String,
        publicKeyHex: String = PUBLIC_KEY_HEX,
        highWater: UpdateHighWater? = null,
    ): ManifestVerdict {
        // A placeholder or malformed key verifies nothing.
        if (isPlaceholderKey(publicKeyHex)) return ManifestVerdict.NoKey
        // hexToBytes checks only that the length is even. The digits are checked here first, and
        // 64 hex characters give the 32-byte key.
        if (!publicKeyHex.matches(HEX_64)) return ManifestVerdict.NoKey
        return when (val u = parse(body)) {
            is ParseOutcome.Bad -> u.malformed
            is ParseOutcome.Ok -> {
                val p = u.parsed
                // The signature is checked against bytes rebuilt from parsed values, not the
                // received text. These agree because parse accepted only fields already in
                // canonical form.
                if (!Ed25519.verify(hexToBytes(publicKeyHex), canonicalBytes(p.manifest), p.signature)) {
                    ManifestVerdict.SignatureFailed("the signature does not verify under this build's key")
                } else {
                    val floor = highWater
                    // The rollback floor is consulted only after the signature verifies. A null
                    // highWater skips it entirely.
                    if (floor == null || !floor.refuses(p.manifest)) {
                        ManifestVerdict.Verified(p.manifest)
                    } else {
                        ManifestVerdict.RolledBack(
                            "version_code ${p.manifest.versionCode} signed ${p.manifest.signedAt} is " +
                                "older than the verified ${floor.versionCode} signed ${floor.signedAt}",
                        )
                    }
                }
            }
        }
    }

    sealed interface ParseOutcome {
        class Ok(val parsed: Parsed) : ParseOutcome
        class Bad(val malformed: ManifestVerdict.Malformed) : ParseOutcome
    }

    class Parsed(val manifest: UpdateManifest, val signature: ByteArray)

    fun hexToBytes(hex: String): ByteArray {
        /**
         * An odd length throws IllegalArgumentException instead of returning a verdict.
         */
        require(hex.length % 2 == 0) { "odd hex length" }
        val out = ByteArray(hex.length / 2)
        var i = 0
        while (i < out.size) {
            // Each pair forms one byte, high digit first. For example, "a3" gives 0xa shl 4 or 0x3
            // = 0xa3, stored as -93.
            out[i] = ((Character.digit(hex[i * 2], 16) shl 4) or Character.digit(hex[i * 2 + 1], 16)).toByte()
            i++
        }
        return out
    }

    /**
     * A negative byte formats unsigned, so -93 renders as "a3". Each byte yields two lowercase
     * digits.
     */
    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
