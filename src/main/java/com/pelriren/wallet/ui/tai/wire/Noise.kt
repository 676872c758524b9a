package com.pelriren.wallet.ui.tai.wire

import com.pelriren.wallet.ui.tai.TaiPairingCodec
import java.util.Locale

/**
 * The Noise protocol constants and the two canonical named handshakes:
 * [NoisePattern.XXPSK0] for pairing and [NoisePattern.KK] for the bonded
 * session.
 */
object Noise {
    /** The Noise prologue both wire endpoints bind. */
    val PROLOGUE: ByteArray =
        "pelriren-wire-v2".encodeToByteArray()

    /** The pairing round's protocol name (one grep-able string). */
    const val PAIRING_PROTOCOL_NAME: String = "Noise_XXpsk0_25519_ChaChaPoly_SHA256"

    /** The bonded session's protocol name (one grep-able string). */
    const val SESSION_PROTOCOL_NAME: String = "Noise_KK_25519_ChaChaPoly_SHA256"

    /** The HMAC label the SAS is derived under. */
    const val SAS_LABEL: String = "pelriren-pair-sas-v2"

    /**
     * A pairing-round handshake: `XXpsk0`, **no** asserted `rs`, and the one [psk].
     * Both sides must assert the same [psk].
     */
    internal fun pairingHandshake(
        initiator: Boolean,
        staticSecret: ByteArray,
        psk: ByteArray,
    ): NoiseResult<NoiseHandshake> {
        // With a null rs, the peer's static is learned inside the handshake rather than asserted.
        // The single-element list supplies the one psk that XXpsk0 consumes.
        return NoiseHandshake.create(
            NoisePattern.XXPSK0,
            initiator,
            PROLOGUE,
            staticSecret,
            null,
            listOf(psk),
        )
    }

    /**
     * A bonded-session handshake: `KK`, with [remoteStatic] asserted as `rs` and
     * no `psk`.
     */
    internal fun sessionHandshake(
        initiator: Boolean,
        staticSecret: ByteArray,
        remoteStatic: ByteArray,
    ): NoiseResult<NoiseHandshake> {
        // No fixed ephemeral or random source is passed here, so create's own defaults apply.
        return NoiseHandshake.create(
            NoisePattern.KK,
            initiator,
            PROLOGUE,
            staticSecret,
            remoteStatic,
            emptyList(),
        )
    }

    /**
     * Derive the six-digit SAS from a completed pairing transcript's [hFinal]: the
     * leading four bytes of `HMAC-SHA256(h_final, "pelriren-pair-sas-v2")`,
     * big-endian, reduced `mod 10^6`, zero-padded to six digits.
     *
     * Throws if [hFinal] is not 32 bytes.
     */
    fun sas(hFinal: ByteArray): String {
        // A wrong length throws IllegalArgumentException rather than yielding a code.
        require(hFinal.size == 32) { "h_final must be 32 bytes" }
        val mac = Hkdf.hmacSha256(hFinal, SAS_LABEL.encodeToByteArray())
        // The bytes are masked through Long so the top byte never sign-extends. For example, 12 34
        // 56 78 (hex) gives 305419896, and mod 10^6 that is 419896, always within 0..999999.
        val head = (
            ((mac[0].toLong() and 0xFF) shl 24) or
                ((mac[1].toLong() and 0xFF) shl 16) or
                ((mac[2].toLong() and 0xFF) shl 8) or
                (mac[3].toLong() and 0xFF)
            ) % 1_000_000L
        // Locale.ROOT keeps the digits ASCII, and the zero padding turns 4211 into "004211".
        return String.format(Locale.ROOT, "%06d", head)
    }

    /** Format a six-digit code for display. Delegates to the pairing codec. */
    fun displaySas(code: String): String =
        TaiPairingCodec.displayCode(code)

    /**
     * The named pattern for a protocol-name string, with any `pskN` modifiers
     * applied.
     *
     * Returns null for any unrecognized name.
     */
    fun patternNamed(protocolName: String): NoisePattern? {
        // Only the 25519 / ChaChaPoly / SHA256 suite is recognized; any other suite name yields
        // null.
        if (!protocolName.startsWith("Noise_") || !protocolName.endsWith("_25519_ChaChaPoly_SHA256")) return null
        val afterNoise = protocolName.removePrefix("Noise_")
        val body = afterNoise.removeSuffix("_25519_ChaChaPoly_SHA256")
        // For example, "XXpsk0" splits into base XX and tail "psk0". A leftover such as "XXfoo"
        // fails the psk check below.
        val (base, tail) = when {
            body.startsWith("XX") -> NoisePattern.XX to body.removePrefix("XX")
            body.startsWith("KK") -> NoisePattern.KK to body.removePrefix("KK")
            body.startsWith("NN") -> NoisePattern.NN to body.removePrefix("NN")
            else -> return null
        }
        // With no modifiers the named base pattern is returned unchanged.
        if (tail.isEmpty()) return base
        val slots = ArrayList<Int>()
        // Modifiers are joined by "+", so "psk0+psk2" gives slots [0, 2].
        for (part in tail.split("+")) {
            if (!part.startsWith("psk")) return null
            val slot = part.removePrefix("psk").toIntOrNull() ?: return null
            // psk0 sits before the first message and pskN after message N, so N may equal
            // messages.size.
            if (slot < 0 || slot > base.messages.size) return null
            slots.add(slot)
        }
        return base.withPsks(slots)
    }

}

/**
 * Shorthands that wrap a value or a refusal in NoiseResult.
 */
internal fun <T> ok(value: T): NoiseResult<T> = NoiseResult.Ok(value)

internal fun refuse(error: NoiseError): NoiseResult.Refused = NoiseResult.Refused(error)
