package com.pelriren.wallet.ui.tai.wire

/** The symmetric cipher state of one established Noise direction: a key and a nonce counter. */
class NoiseCipherState private constructor(
    /** The running nonce counter of this direction. Never wraps; see [NoiseError.NonceExhausted]. */
    var nonce: ULong,
) {
    /**
     * The 32-byte transport key, or null for the keyless state and after [wipe].
     */
    private var key: ByteArray? = null

    /** True while this direction holds a key. */
    val hasKey: Boolean
        get() = key != null

    /**
     * A copy of the key, or null. The copy is the caller's to wipe.
     */
    fun keyBytes(): ByteArray? =
        key?.copyOf()

    /** The key without a copy, for use inside this module. */
    internal fun keyRef(): ByteArray? =
        key

    /**
     * Clear the key to zero and null the reference; true only on the first wipe.
     * Idempotent and irreversible.
     */
    fun wipe(): Boolean {
        if (wiped) return false
        wiped = true
        key?.fill(0)
        key = null
        return true
    }

    /**
     * This flag is kept apart from a null key because the keyless empty state also has a null key
     * but must still pass payloads through, while a wiped state must refuse.
     */
    private var wiped = false

    /** Encrypt under the current nonce, advancing it, or echo the plaintext before a key exists. */
    internal fun encryptInternal(
        ad: ByteArray,
        plaintext: ByteArray,
    ): NoiseResult<ByteArray> {
        // The wiped check comes before the null-key check. Otherwise a wiped state would echo
        // plaintext unencrypted.
        if (wiped) return refuse(NoiseError.NoKey)
        val current = key ?: // With no key there is nothing to seal with, so the payload
            // passes in the clear.
            return ok(plaintext.copyOf())
        // Refusing at MAX_VALUE makes MAX_VALUE - 1 the last nonce ever sealed with, matching
        // MAX_NONCE, so nonce + 1 never wraps.
        if (nonce == ULong.MAX_VALUE) return refuse(NoiseError.NonceExhausted)
        return when (val sealed = Aead.seal(current, nonce, ad, plaintext)) {
            is AeadOutcome.Ok -> {
                // The nonce advances only after a successful seal, so a refused seal leaves the
                // counter where it was.
                nonce += 1uL
                ok(sealed.bytes)
            }

            // Both fold into a decrypt refusal; the nonce counter is left untouched.
            AeadOutcome.AuthenticationFailed, AeadOutcome.Malformed -> refuse(NoiseError.Decrypt)

            is AeadOutcome.Unavailable ->
                refuse(NoiseError.Unavailable(sealed.sentence))
        }
    }

    /** Decrypt under the current nonce, advancing on success, or echo the bytes before a key exists. */
    internal fun decryptInternal(
        ad: ByteArray,
        ciphertext: ByteArray,
    ): NoiseResult<ByteArray> {
        if (wiped) return refuse(NoiseError.NoKey)
        // The passthrough returns a copy so the result never aliases the caller's buffer.
        val current = key ?: return ok(ciphertext.copyOf())
        if (nonce == ULong.MAX_VALUE) return refuse(NoiseError.NonceExhausted)
        // A failed open leaves the nonce unchanged, so the next open is tried at that same nonce.
        return when (val opened = Aead.open(current, nonce, ad, ciphertext)) {
            is AeadOutcome.Ok -> {
                nonce += 1uL
                ok(opened.bytes)
            }

            // Distinct from a MAC mismatch: the peer framed bad bytes, not forged ones.
            AeadOutcome.Malformed -> refuse(NoiseError.Malformed)

            // The nonce counter is left untouched on a failed open.
            AeadOutcome.AuthenticationFailed -> refuse(NoiseError.Decrypt)

            is AeadOutcome.Unavailable ->
                refuse(NoiseError.Unavailable(opened.sentence))
        }
    }

    /** Encrypt with the direction's current key and nonce and an explicit associated-data. */
    fun encryptWithAd(
        ad: ByteArray,
        plaintext: ByteArray,
    ): NoiseResult<ByteArray> {
        // The public entry points refuse keyless states. The cleartext passthrough is reachable
        // only through the internal calls.
        if (key == null) return refuse(NoiseError.NoKey)
        return encryptInternal(ad, plaintext)
    }

    /** Decrypt the mirror of [encryptWithAd]. */
    fun decryptWithAd(
        ad: ByteArray,
        ciphertext: ByteArray,
    ): NoiseResult<ByteArray> {
        if (key == null) return refuse(NoiseError.NoKey)
        return decryptInternal(ad, ciphertext)
    }

    /**
     * Replace this direction's key with its one-way successor; the nonce is left as is.
     */
    fun rekey(): NoiseResult<Unit> {
        // After wipe the key is null, so rekey refuses with NoKey.
        val current = key ?: return refuse(NoiseError.NoKey)
        return when (val rotated = Aead.rekey(current)) {
            is AeadOutcome.Ok -> {
                key = rotated.bytes
                ok(Unit)
            }

            is AeadOutcome.Unavailable ->
                refuse(NoiseError.Unavailable(rotated.sentence))

            // Any non-Ok, non-Unavailable outcome from rekey is reported as Decrypt.
            AeadOutcome.AuthenticationFailed, AeadOutcome.Malformed -> refuse(NoiseError.Decrypt)
        }
    }

    companion object {
        /**
         * Seed a cipher state with a fresh key and a zero (non-wrapping) nonce. The key is
         * copied, so the caller's input is never aliased.
         */
        fun withKey(k: ByteArray): NoiseCipherState {
            require(k.size == 32) { "cipher key must be 32 bytes" }
            // Every keyed state starts at nonce 0 and holds its own copy of the key.
            return NoiseCipherState(nonce = 0uL).also { it.key = k.copyOf() }
        }

        /** The keyless starting state — encryption is the identity until a key is set. */
        internal fun empty(): NoiseCipherState =
            NoiseCipherState(nonce = 0uL)

        /**
         * The last nonce a state may seal at. Holding `u64::MAX` back makes `nonce + 1`
         * never wrap on a live state, and a session that ever reaches it is refused.
         */
        val MAX_NONCE: ULong = ULong.MAX_VALUE - 1uL
    }
}
