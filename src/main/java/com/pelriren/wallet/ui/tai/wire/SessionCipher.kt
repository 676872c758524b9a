package com.pelriren.wallet.ui.tai.wire

/**
 * AEAD seal, open and rekey, re-expressed at the [SessionError] boundary.
 *
 * Every failure here maps to one of the three [SessionError] classes and nothing else.
 *
 * The `ad` argument is always [SessionWire.frameAad]'s output.
 */
object SessionCipher {
    /** Seal, or throw [SessionError.Primitive] on any non-`Ok` outcome. */
    @Throws(SessionError.Primitive::class)
    fun seal(key: ByteArray, n: Long, ad: ByteArray, plaintext: ByteArray): ByteArray =
        when (val result = Aead.seal(key, n.toULong(), ad, plaintext)) {
            is AeadOutcome.Ok -> result.bytes
            else -> throw SessionError.Primitive
        }

    /**
     * Open. Authentication failure throws [SessionError.Decrypt], malformed input
     * [SessionError.Malformed], and an unavailable primitive [SessionError.Primitive].
     */
    @Throws(SessionError.Decrypt::class, SessionError.Malformed::class, SessionError.Primitive::class)
    fun open(key: ByteArray, n: Long, ad: ByteArray, ciphertext: ByteArray): ByteArray =
        when (val result = Aead.open(key, n.toULong(), ad, ciphertext)) {
            is AeadOutcome.Ok -> result.bytes
            is AeadOutcome.AuthenticationFailed -> throw SessionError.Decrypt
            is AeadOutcome.Malformed -> throw SessionError.Malformed
            else -> throw SessionError.Primitive
        }

    /**
     * One ratchet step. Throws on every non-`Ok` outcome: silently continuing on a key the caller
     * could not obtain would desynchronise the two ladders with no error anywhere.
     */
    @Throws(SessionError.Primitive::class)
    fun rekey(key: ByteArray): ByteArray =
        when (val result = Aead.rekey(key)) {
            is AeadOutcome.Ok -> result.bytes
            else -> throw SessionError.Primitive
        }
}
