package com.pelriren.wallet.ui.tai.wire

import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The wallet AEAD: ChaCha20-Poly1305.
 *
 * JCA speaks two spellings of ChaCha20-Poly1305, and this object tries BOTH:
 * * `ChaCha20-Poly1305`;
 * * `ChaCha20/Poly1305/NoPadding`.
 *
 * Provider absence is exposed as an [AeadOutcome] value, never an exception: no fake key
 * material, no cipher swapped underneath the protocol, no silent downgrade.
 *
 * Nonce convention: the 96-bit nonce is
 * ````
 * [ 0x00, 0x00, 0x00, 0x00, n as 8 bytes little-endian ]
 * ````
 * The output of [seal] is the combined ciphertext-then-[TAGLEN]-byte-tag encoding.
 */
internal object Aead {
    /** The wallet AEAD's 96-bit nonce, byte-for-byte. */
    const val NONCE_LEN = 12

    /** The user-visible sentence rendered when the provider cannot supply the cipher. */
    const val UNAVAILABLE_SENTENCE =
        "this phone's security provider has no ChaCha20-Poly1305, " +
            "so the sealed wire cannot be built here"

    /** The 12-byte nonce for a send counter — four zero bytes, then `n` little-endian. */
    fun nonceBytes(n: ULong): ByteArray {
        // For example, n = 0x0102 gives [00 00 00 00 02 01 00 00 00 00 00 00]. Eight bytes cover
        // all 64 bits, so nothing of n is dropped.
        val nonce = ByteArray(NONCE_LEN)
        var v = n
        // Bytes 0..3 stay zero; byte 4+i is (n >> 8*i) & 0xff.
        for (i in 4..11) {
            nonce[i] = (v and 0xffu).toByte()
            v = v shr 8
        }
        return nonce
    }

    /**
     * The first ChaCha20-Poly1305 spelling the active provider offers, or null when it
     * offers neither.
     */
    fun availableTransformation(): String? {
        for (t in TRANSFORMATIONS) {
            try {
                Cipher.getInstance(t)
                return t
            } catch (e: NoSuchAlgorithmException) {
                // Not offered under this spelling; try the next one.
            }
        }
        return null
    }

    /**
     * Order sets preference: the first spelling the provider accepts is the one used.
     */
    private val TRANSFORMATIONS: List<String> =
        listOf("ChaCha20-Poly1305", "ChaCha20/Poly1305/NoPadding")

    /**
     * A fresh Cipher is made on every call, so no instance state is shared between calls or
     * threads.
     */
    private fun cipher(): Cipher? =
        availableTransformation()?.let { Cipher.getInstance(it) }

    /**
     * Seal [plaintext] under [key] with counter nonce [n] and associated data [ad].
     * Deterministic: same key+counter+ad ⇒ same bytes. Provider failures come back as
     * [AeadOutcome.Unavailable].
     */
    fun seal(key: ByteArray, n: ULong, ad: ByteArray, plaintext: ByteArray): AeadOutcome =
        sealWithNonce(key, nonceBytes(n), ad, plaintext)

    /**
     * Authenticate and open [ciphertext] (combined ciphertext+tag) under [key]
     * with counter nonce [n] and associated data [ad]. A tag mismatch returns
     * [AeadOutcome.AuthenticationFailed].
     */
    fun open(key: ByteArray, n: ULong, ad: ByteArray, ciphertext: ByteArray): AeadOutcome =
        openWithNonce(key, nonceBytes(n), ad, ciphertext)

    /** [seal] under an EXPLICIT 12-byte nonce. */
    internal fun sealWithNonce(
        key: ByteArray,
        nonce: ByteArray,
        ad: ByteArray,
        plaintext: ByteArray,
    ): AeadOutcome {
        // Wrong key or nonce sizes are caller errors and throw before the provider is consulted,
        // rather than returning Unavailable.
        require(key.size == AEAD_KEY_LEN) { "AEAD key must be 32 bytes" }
        require(nonce.size == NONCE_LEN) { "a ChaCha20-Poly1305 nonce is 12 bytes" }
        val c = cipher() ?: return AeadOutcome.Unavailable(UNAVAILABLE_SENTENCE)

        return try {
            c.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "ChaCha20"),
                IvParameterSpec(nonce),
            )
            c.updateAAD(ad)
            // The result is plaintext.size + TAGLEN bytes.
            AeadOutcome.Ok(c.doFinal(plaintext))
        } catch (e: GeneralSecurityException) {
            // The transformation was offered but the provider refused to run it.
            AeadOutcome.Unavailable("$UNAVAILABLE_SENTENCE ($e)")
        }
    }

    /** [open] under an EXPLICIT 12-byte nonce. */
    internal fun openWithNonce(
        key: ByteArray,
        nonce: ByteArray,
        ad: ByteArray,
        ciphertext: ByteArray,
    ): AeadOutcome {
        require(key.size == AEAD_KEY_LEN) { "AEAD key must be 32 bytes" }
        require(nonce.size == NONCE_LEN) { "a ChaCha20-Poly1305 nonce is 12 bytes" }
        // A frame shorter than the tag cannot possibly authenticate — refuse it
        // as Malformed, not as an auth failure.
        if (ciphertext.size < TAGLEN) return AeadOutcome.Malformed
        // The length check comes first, so a short frame reports Malformed even where the cipher
        // is missing.
        val c = cipher() ?: return AeadOutcome.Unavailable(UNAVAILABLE_SENTENCE)

        return try {
            c.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "ChaCha20"),
                IvParameterSpec(nonce),
            )
            c.updateAAD(ad)
            // doFinal checks the tag before returning anything. The plaintext is ciphertext.size -
            // TAGLEN bytes.
            AeadOutcome.Ok(c.doFinal(ciphertext))
        } catch (e: AEADBadTagException) {
            // The tag does not authenticate.
            AeadOutcome.AuthenticationFailed
        } catch (e: GeneralSecurityException) {
            // Any other refusal, such as a key the provider rejects, is reported as Unavailable,
            // not as a failed tag.
            AeadOutcome.Unavailable("$UNAVAILABLE_SENTENCE ($e)")
        }
    }

    /**
     * Derive the next key from [key]: seals 32 zero bytes under counter
     * `ULong.MAX_VALUE` and keeps the first [AEAD_KEY_LEN] bytes of that output.
     */
    fun rekey(key: ByteArray): AeadOutcome {
        // Counter ULong.MAX_VALUE gives the nonce [00 00 00 00 FF FF FF FF FF FF FF FF]. The
        // 48-byte output is 32 ciphertext bytes plus the tag, and copyOf keeps only the
        // ciphertext. A message sealed under the same key at that counter would share this nonce.
        return when (val out = seal(key, ULong.MAX_VALUE, ByteArray(0), ByteArray(AEAD_KEY_LEN))) {
            is AeadOutcome.Ok -> AeadOutcome.Ok(out.bytes.copyOf(AEAD_KEY_LEN))
            else -> out
        }
    }
}
