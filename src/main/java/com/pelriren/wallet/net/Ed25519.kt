package com.pelriren.wallet.net

/**
 * Ed25519 signature verification (RFC 8032) over [Ed25519Curve]. Strict: non-canonical points
 * (`y >= p`), points off the curve and non-canonical scalars (`S >= L`) are all refused, and the
 * check is the cofactorless equation.
 */
object Ed25519 {
    const val PUBLIC_KEY_BYTES = 32
    const val SIGNATURE_BYTES = 64

    /** Verify [signature] over [message] against the signer's raw 32-byte [publicKey]. */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != PUBLIC_KEY_BYTES || signature.size != SIGNATURE_BYTES) return false
        val a = Ed25519Curve.decode(publicKey) ?: return false
        val rBytes = signature.copyOfRange(0, 32)
        val r = Ed25519Curve.decode(rBytes) ?: return false
        // S is taken as given, not reduced; the next line refuses it when S >= L.
        val s = Ed25519Curve.littleEndian(signature.copyOfRange(32, 64))
        if (s >= Ed25519Curve.L) return false // S >= L is non-canonical: refuse before the math
        // k = SHA-512(R ‖ A ‖ M), read as a 512-bit little-endian number mod L. R and A are the
        // raw bytes as received, not re-encoded.
        val k = Ed25519Curve.littleEndian(
            Ed25519Curve.sha512(rBytes + publicKey + message),
        ).mod(Ed25519Curve.L)
        // s·B == R + k·A
        val sB = Ed25519Curve.mul(s, Ed25519Curve.B)
        val rhs = Ed25519Curve.add(r, Ed25519Curve.mul(k, a))
        // Cofactorless: both sides are compared without multiplying by 8.
        return Ed25519Curve.equal(sB, rhs)
    }
}
