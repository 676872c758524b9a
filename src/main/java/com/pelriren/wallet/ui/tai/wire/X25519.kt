package com.pelriren.wallet.ui.tai.wire

import com.pelriren.wallet.ui.tai.wire.X25519Backend.BuiltIn
import com.pelriren.wallet.ui.tai.wire.X25519Backend.Platform
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec

import javax.crypto.KeyAgreement

/**
 * RFC 7748 X25519 Diffie-Hellman.
 *
 * Two backends:
 *
 *  - [platformScalarMult] — the platform provider's implementation, reached through
 *    `KeyFactory.getInstance("XDH")` / `KeyAgreement.getInstance("XDH")`.
 *  - [Rfc7748] — a pure-JVM implementation, used when the platform provider is not
 *    available or fails.
 *
 * Which one a given JVM can drive is decided **once**, at first use, by [probe]: asking an
 * installed provider for an algorithm it does not implement does not return `null`, it
 * throws.
 *
 * A `KeyAgreement`/`KeyFactory` is **never** cached: their phase state is mutable, and
 * one shared by two callers is corrupted by both.
 */
object X25519 {

    /** The point whose u-coordinate is 9; every secret key's public half is `dh(secret, BASE)`. */
    private val BASE_POINT: ByteArray = ByteArray(DHLEN).also { it[0] = 9 }

    /** Which scalar-mult runs X25519. Surfaced so the chat can say it. */
    val backend: X25519Backend by lazy { probe() }

    /**
     * Probe the platform provider once, end to end: it runs one real scalar
     * multiplication, and the backend that results is the one the whole process uses.
     * Any failure selects the pure-JVM backend.
     */
    private fun probe(): X25519Backend {
        try {
            val agreement = KeyAgreement.getInstance("XDH")
            KeyFactory.getInstance("XDH")

            // The product is discarded. getInstance can succeed on a provider that still fails to
            // multiply, so Platform is chosen only after a completed multiplication.
            platformScalarMult(ByteArray(DHLEN).also { it[0] = 1 }, BASE_POINT)
            return Platform(agreement.provider.name)
        } catch (threw: LinkageError) {
            return BuiltIn
        } catch (threw: Exception) {
            return BuiltIn
        }
    }

    /**
     * `dh(scalar, point)` — the Diffie-Hellman function of RFC 7748. Key lengths are
     * validated before anything reaches a provider.
     *
     * A non-contributory result (peer served a small-order point → all-zero shared
     * secret) is reported as [DhOutcome.NonContributory] instead of being returned
     * as key material.
     */
    fun dh(secret: ByteArray, public: ByteArray): DhOutcome {
        // Wrong lengths become an outcome here and never reach the key spec or the provider as an
        // exception.
        if (secret.size != DHLEN || public.size != DHLEN) return DhOutcome.BadKeyLength
        val out = scalarMult(secret, public)
        // Constant-time zero check over the output — `out.all { it == 0 }`
        // would short-circuit at the first non-zero byte. OR-fold the bytes
        // into an Int so the timing is independent of where the non-zero
        // bytes appear.
        var acc = 0
        // Masking with 0xFF keeps the sign extension of negative bytes out of acc, so it stays
        // within 0..255.
        for (b in out) acc = acc or (b.toInt() and 0xFF)
        // An all-zero output means the peer's point contributed nothing, so callers get no bytes
        // to derive keys from.
        return if (acc == 0) DhOutcome.NonContributory else DhOutcome.Shared(out)
    }

    /** `dh(scalar, 9)` — the public key of a secret. */
    fun publicKey(secret: ByteArray): ByteArray {
        // Unlike dh, a wrong length here throws IllegalArgumentException rather than returning an
        // outcome.
        require(secret.size == DHLEN) { "X25519 secret must be $DHLEN bytes" }
        return scalarMult(secret, BASE_POINT)
    }

    /** A fresh secret: 32 random bytes. */
    fun freshSecret(random: SecureRandom = SecureRandom()): ByteArray =
        ByteArray(DHLEN).also(random::nextBytes)

    /**
     * The bare 32-byte scalar-mult under whichever backend [probe] selected.
     * [Platform] tries the provider and falls back to the pure-JVM
     * [Rfc7748.scalarMult] on any exception.
     */
    internal fun scalarMult(secret: ByteArray, public: ByteArray): ByteArray = when (backend) {
        is Platform -> try {
            platformScalarMult(secret, public)
        } catch (threw: Exception) {
            // A failure on a single call falls back here without changing backend, which keeps
            // reporting Platform.
            Rfc7748.scalarMult(secret, public)
        }
        BuiltIn -> Rfc7748.scalarMult(secret, public)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    internal fun platformScalarMult(secret: ByteArray, public: ByteArray): ByteArray {
        val spec = NamedParameterSpec.X25519
        val keys = KeyFactory.getInstance("XDH")
        val private = keys.generatePrivate(XECPrivateKeySpec(spec, secret))
        // RFC 7748 masks the most significant bit of the u-coordinate before decoding it.
        val peerLsbFirst = public.copyOf().also { it[DHLEN - 1] = (it[DHLEN - 1].toInt() and 0x7F).toByte() }
        // RFC 7748 puts u little-endian on the wire; BigInteger wants big-endian.
        val peerKey = keys.generatePublic(
            XECPublicKeySpec(spec, BigInteger(1, peerLsbFirst.reversedArray())),
        )
        // A new agreement is made for each call. With a single peer, the one doPhase is also the
        // last, so generateSecret follows directly.
        val agreement = KeyAgreement.getInstance("XDH")
        agreement.init(private)
        agreement.doPhase(peerKey, true)
        return agreement.generateSecret()
    }
}
