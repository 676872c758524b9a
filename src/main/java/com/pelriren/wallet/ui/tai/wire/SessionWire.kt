package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Session wire constants and encoding helpers.
 */
object SessionWire {
    const val RESERVE_AHEAD: Long = 64
    const val TAG_LEN: Int = 16
    const val VERSION: Long = 2

    /** AAD = ASCII("pelriren-wire-v2|" + sid + "|" + dir + "|" + n), n base-10 decimal. */
    const val AAD_PREFIX: String = "pelriren-wire-v2"

    /**
     * 1024 bits are 128 bytes, which is 256 hex characters in window_bits.
     */
    const val WINDOW_BITS: Long = 1024

    const val EPOCH_PAST_KEYS: Int = 2

    // ---- negotiation bounds ----

    const val HALF_OPEN_MAX: Int = 2

    const val HALF_OPEN_TTL_SECS: Long = 60

    const val MAX_FRAME_CHARS: Int = 524_576
    const val MAX_CT_BYTES: Int = 256 * 1024

    // ---- rekey policy constants ----

    const val EPOCH_FRAMES: Long = 256
    const val RECV_RESERVE_AHEAD: Long = 64
    const val REHANDSHAKE_AT_N: Long = 4096
    /**
     * 604,800 seconds is 7 days.
     */
    const val REHANDSHAKE_AGE_SECS: Long = 604_800

    /** A fully burned window: all WINDOW_BITS bits set, as hex. */
    const val BURNED_WINDOW_BITS_HEX: String =
        "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"

    /** The AAD bytes for a frame: ASCII("pelriren-wire-v2|" + sid + "|" + dir + "|" + n). */
    fun frameAad(sid: String, dir: String, n: Long): ByteArray =
        "$AAD_PREFIX|$sid|$dir|$n".toByteArray(Charsets.US_ASCII)

    /** sid = 16 lowercase hex characters. */
    fun sidShapeOk(sid: String): Boolean =
        sid.length == 16 && lowercaseHexShapeOk(sid)

    /** True when every character is in `[0-9a-f]`. */
    fun lowercaseHexShapeOk(s: String): Boolean =
        s.all { (it in '0'..'9') || (it in 'a'..'f') }

    /**
     * Indexed by a nibble, so always 0..15.
     */
    private const val DIGITS = "0123456789abcdef"

    /** Lowercase hex of raw bytes. */
    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            // Masking with 0xff stops sign extension. Byte 0xAB is -85; masked it is 171, whose
            // high nibble 10 gives 'a' and low nibble 11 gives 'b'.
            append(DIGITS[(b.toInt() and 0xff) ushr 4])
            append(DIGITS[b.toInt() and 0x0f])
        }
    }

    /** Decode lowercase hex; null on odd length or any non-`[0-9a-f]` character. */
    fun unhex(s: String): ByteArray? {
        // Rejecting odd lengths first keeps s[i + 1] in range below.
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < s.length) {
            val hi = nibble(s[i]) ?: return null
            val lo = nibble(s[i + 1]) ?: return null
            // hi and lo are 0..15, so the value is 0..255. toByte keeps the bit pattern, so 255
            // becomes -1.
            out[i / 2] = ((hi shl 4) or lo).toByte()
            i += 2
        }
        return out
    }

    /**
     * Uppercase is rejected, matching lowercaseHexShapeOk, so hex(unhex(s)) returns s.
     */
    private fun nibble(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        else -> null
    }

    /** A JSON number as a whole, non-negative Long: integer literals only — a fraction or an
     *  exponent is rejected, never truncated. String primitives are rejected. */
    internal fun wholeNonNegative(element: JsonElement?): Long? =
        (element as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()?.takeIf { it >= 0 }

    /** The default JSON configuration. */
    internal val json: Json = Json
}
