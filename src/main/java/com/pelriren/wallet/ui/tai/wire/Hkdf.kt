package com.pelriren.wallet.ui.tai.wire

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Noise primitives: HASHLEN is SHA-256. HKDF: `temp == HMAC(ck, ikm)`,
 * then a chain of single-byte-label HMACs — `output1 == HMAC(temp, 0x01)`,
 * `output_{n+1} == HMAC(temp, output_n || label_{n+1})`. `d` outputs
 * ⇒ labels 1..d. `hkdf3(ck, ikm) == (o1, o2, o3)`.
 */
internal object Hkdf {
    fun hmacSha256(
        key: ByteArray,
        msg: ByteArray,
    ): ByteArray {
        // A new Mac is made per call, so calls share no state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg)
    }

    fun sha256(
        a: ByteArray,
        b: ByteArray = ByteArray(0),
    ): ByteArray = MessageDigest.getInstance("SHA-256").apply {
        update(a)
        update(b)
    }.digest()

    /** Two-output HKDF. */
    fun hkdf2(
        chainingKey: ByteArray,
        ikm: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        // o3 is computed and dropped. o1 and o2 are the same as in hkdf3 because each output
        // depends only on the ones before it.
        val (o1, o2, _) = hkdf3(chainingKey, ikm)
        return o1 to o2
    }

    /** Three-output HKDF. */
    fun hkdf3(
        chainingKey: ByteArray,
        ikm: ByteArray,
    ): Triple<ByteArray, ByteArray, ByteArray> {
        // HMAC would accept a key of any length, so the HASHLEN size is checked here explicitly.
        require(chainingKey.size == HASHLEN) { "chaining key must be HASHLEN bytes" }
        val temp = hmacSha256(chainingKey, ikm)
        val o1 = hmacSha256(temp, byteArrayOf(1))
        val o2 = hmacSha256(temp, o1 + byteArrayOf(2))
        val o3 = hmacSha256(temp, o2 + byteArrayOf(3))
        return Triple(o1, o2, o3)
    }
}
