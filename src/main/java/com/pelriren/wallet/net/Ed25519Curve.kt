package com.pelriren.wallet.net

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Twisted-Edwards arithmetic for edwards25519 (RFC 8032) in extended coordinates, over
 * java.math.BigInteger. Non-constant-time: meant for public inputs such as keys and signatures
 * being verified. The point decoder is strict: a non-canonical field element (`y >= p`) is a
 * rejection, not a reduction.
 */
internal object Ed25519Curve {

    /** The field prime, 2^255 − 19. */
    val P: BigInteger = BigInteger.TWO.pow(255) - BigInteger.valueOf(19)

    /** The subgroup order L = 2^252 + 27742317777372353535851937790883648493. */
    val L: BigInteger =
        BigInteger.TWO.pow(252) + BigInteger("27742317777372353535851937790883648493")

    /** The curve constant d = −121665/121666. */
    val D: BigInteger =
        (BigInteger.valueOf(-121665) * BigInteger.valueOf(121666).modInverse(P)).mod(P)

    /** √−1 mod p, for point decompression. */
    private val SQRT_M1: BigInteger =
        BigInteger.TWO.modPow((P - BigInteger.ONE) / BigInteger.valueOf(4), P)

    /** A point in extended coordinates (X:Y:Z:T), T = X·Y/Z. */
    class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    /**
     * Affine (0, 1); T = 0·1/1 = 0.
     */
    val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /** The base point: y = 4/5, x even — the canonical encoding's sign bit is clear. */
    val B: Point

    /**
     * Runs on first use of the object. If the base point fails to decode, every caller fails
     * instead of verifying against a wrong point.
     */
    init {
        val y = (BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(P)).mod(P)
        val x = recoverX(y, sign = 0) ?: error(
            "the Ed25519 base point did not decode — the arithmetic is broken",
        )
        B = Point(x, y, BigInteger.ONE, (x * y).mod(P))
    }

    /** Addition law for a=−1 twisted Edwards curves, complete on all of edwards25519. */
    fun add(p: Point, q: Point): Point {
        val a = ((p.y - p.x) * (q.y - q.x)).mod(P)
        val b = ((p.y + p.x) * (q.y + q.x)).mod(P)
        // C = 2·d·T1·T2, the only place the curve constant enters the sum.
        val c = (BigInteger.TWO * p.t * q.t * D).mod(P)
        val d = (BigInteger.TWO * p.z * q.z).mod(P)
        // e, f, g and h are left unreduced and may be negative. Each output product goes through
        // BigInteger.mod, which always returns a value in [0, P).
        val e = b - a
        val f = d - c
        val g = d + c
        val h = b + a
        return Point((e * f).mod(P), (g * h).mod(P), (f * g).mod(P), (e * h).mod(P))
    }

    /** Double-and-add over the bits of [scalar] — variable-time. */
    fun mul(scalar: BigInteger, point: Point): Point {
        // A zero or negative scalar never enters the loop and yields the identity. For example, 5
        // = 101b adds the point and 4·point.
        var result = IDENTITY
        var addend = point
        var bits = scalar
        while (bits.signum() > 0) {
            if (bits.testBit(0)) result = add(result, addend)
            addend = add(addend, addend)
            bits = bits.shiftRight(1)
        }
        return result
    }

    /** Projective equality: X1·Z2 = X2·Z1 and Y1·Z2 = Y2·Z1 — no inversions needed. */
    fun equal(p: Point, q: Point): Boolean =
        (p.x * q.z - q.x * p.z).mod(P).signum() == 0 &&
            (p.y * q.z - q.y * p.z).mod(P).signum() == 0

    /** The 32-byte encoding: little-endian y with x's parity in the top bit. */
    fun encode(p: Point): ByteArray {
        // Throws ArithmeticException when Z ≡ 0 mod P.
        val zInv = p.z.modInverse(P)
        val x = (p.x * zInv).mod(P)
        val y = (p.y * zInv).mod(P)
        val out = toLittleEndian32(y)
        if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** Decode — or null. Strict: wrong length, `y >= p`, or a point off the curve all refuse. */
    fun decode(bytes: ByteArray): Point? {
        if (bytes.size != 32) return null
        val copy = bytes.copyOf()
        // Bit 7 of the last byte carries x's parity. It is cleared before reading y, so y < 2^255.
        val sign = (copy[31].toInt() shr 7) and 1
        copy[31] = (copy[31].toInt() and 0x7f).toByte()
        val y = littleEndian(copy)
        // Refuses the 19 encodings from 2^255 − 19 to 2^255 − 1 rather than wrapping them to small
        // y.
        if (y >= P) return null
        val x = recoverX(y, sign) ?: return null
        return Point(x, y, BigInteger.ONE, (x * y).mod(P))
    }

    /** The x with −x² + y² = 1 + d·x²·y² (a=−1), of [sign] parity — or null when none exists. */
    private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
        val y2 = (y * y).mod(P)
        val u = (y2 - BigInteger.ONE).mod(P)
        val v = (D * y2 + BigInteger.ONE).mod(P)
        val x0 = (u * v.modInverse(P)).mod(P)
        // x = 0 has no odd form, so a sign bit of 1 here (a "negative zero") is refused.
        if (x0.signum() == 0) return if (sign == 1) null else BigInteger.ZERO
        // (P+3)/8 gives a root candidate. If its square is −x0 instead of x0, multiplying by √−1
        // corrects it.
        var x = x0.modPow((P + BigInteger.valueOf(3)) / BigInteger.valueOf(8), P)
        if ((x * x).mod(P) != x0) x = (x * SQRT_M1).mod(P)
        if ((x * x).mod(P) != x0) return null // not a square: y is off the curve
        // P is odd, so P − x flips parity for nonzero x.
        if (x.testBit(0) != (sign == 1)) x = P - x
        return x
    }

    /** Interpret [bytes] as a little-endian unsigned integer. */
    fun littleEndian(bytes: ByteArray): BigInteger {
        // Reversed because BigInteger reads big-endian; signum 1 keeps the top bit from making it
        // negative. An empty array reads as zero.
        return BigInteger(1, bytes.reversedArray())
    }

    /** The 32-byte little-endian form of a field element. */
    fun toLittleEndian32(n: BigInteger): ByteArray {
        // A leading 0x00 sign byte, if present, is dropped when copying from the least significant
        // end. Only the low 32 bytes are kept.
        val le = n.toByteArray() // big-endian, minimal, with at most one sign byte
        val out = ByteArray(32)
        var i = le.size - 1
        var j = 0
        while (i >= 0 && j < 32) {
            out[j] = le[i]
            i--
            j++
        }
        return out
    }

    /** SHA-512 — Ed25519's own hash. */
    fun sha512(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(bytes)
}
