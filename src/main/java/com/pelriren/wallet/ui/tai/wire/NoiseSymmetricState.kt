/*
 * Carries the chaining key ck and transcript hash h through a handshake, starting from initialize.
 * mixKey and mixKeyAndHash feed key material through HKDF to advance ck and rekey the inner
 * cipher, while encryptAndHash and decryptAndHash bind each ciphertext into h. split then derives
 * two transport ciphers from the final ck.
 */
package com.pelriren.wallet.ui.tai.wire

/** The Noise `SymmetricState`: `h`, `ck`, and the inner [NoiseCipherState]. */
class NoiseSymmetricState private constructor(
    internal var ck: ByteArray,
    internal var h: ByteArray,
    internal var cipher: NoiseCipherState,
) {
    fun mixHash(data: ByteArray) {
        h = Hkdf.sha256(h, data)
    }

    fun mixKey(ikm: ByteArray) {
        val (nextCk, k) = Hkdf.hkdf2(ck, ikm)
        ck = nextCk
        cipher = NoiseCipherState.withKey(k)
    }

    fun mixKeyAndHash(ikm: ByteArray) {
        val (nextCk, temp, k) = Hkdf.hkdf3(ck, ikm)
        ck = nextCk
        mixHash(temp)
        cipher = NoiseCipherState.withKey(k)
    }

    fun encryptAndHash(plaintext: ByteArray): NoiseResult<ByteArray> {
        val result = cipher.encryptInternal(h, plaintext)
        if (result is NoiseResult.Ok) mixHash(result.value)
        return result
    }

    fun decryptAndHash(ciphertext: ByteArray): NoiseResult<ByteArray> {
        val result = cipher.decryptInternal(h, ciphertext)
        // h only advances on success, so a refused message leaves the transcript untouched; both
        // directions hash ciphertext, keeping the two sides' h equal.
        if (result is NoiseResult.Ok) mixHash(ciphertext)
        return result
    }

    fun split(): Pair<NoiseCipherState, NoiseCipherState> {
        val (k1, k2) = Hkdf.hkdf2(ck, ByteArray(0))
        return NoiseCipherState.withKey(k1) to NoiseCipherState.withKey(k2)
    }

    fun wipe() {
        ck.fill(0)
        cipher.wipe()
    }

    companion object {
        fun initialize(protocolName: String): NoiseSymmetricState {
            val name = protocolName.encodeToByteArray()
            // A name of 32 bytes or fewer is zero-padded to 32 bytes; a longer one is replaced by
            // its SHA-256 hash.
            val h = if (name.size <= 32) name.copyOf(32) else Hkdf.sha256(name)
            // ck gets its own copy so that wipe, which zeroes ck in place, does not also zero h.
            return NoiseSymmetricState(h.copyOf(), h, NoiseCipherState.empty())
        }
    }
}
