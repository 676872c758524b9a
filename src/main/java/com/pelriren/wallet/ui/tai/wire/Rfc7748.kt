package com.pelriren.wallet.ui.tai.wire

/**
 * RFC 7748 X25519: scalar multiplication on Curve25519 with the Montgomery ladder, field
 * elements held as 16 limbs of 16 bits in a [LongArray].
 */
object Rfc7748 {

    private const val LIMBS = 16

    // Curve25519's A24 = (A - 2) / 4 with A = 486662, from RFC 7748 §5 — the constant the
    // Montgomery ladder multiplies through, never recomputed mid-run.
    private val CONST_121665 = LongArray(LIMBS).also { it[0] = 0xdb41L; it[1] = 0x1L }

    private fun gf(): LongArray = LongArray(LIMBS)

    // Propagates carries; the carry out of the top limb re-enters limb 0 multiplied by 38.
    private fun car25519(o: LongArray) {
        for (i in 0 until LIMBS) {
            o[i] += 65536L
            val c = o[i] shr 16
            // The index wraps limb 15's carry to limb 0, and 2^256 = 2 * 2^255 ≡ 2 * 19 = 38 (mod
            // 2^255 - 19). The +65536 and -1 make c - 1 the floor carry even for a negative limb.
            o[(i + 1) * (if (i < 15) 1 else 0)] += c - 1 + 37 * (c - 1) * (if (i == 15) 1 else 0)
            o[i] -= c shl 16
        }
    }

    private fun sel25519(p: LongArray, q: LongArray, b: Long) {
        // b = 1 gives an all-ones mask and swaps p and q; b = 0 gives zero and leaves both. There
        // is no branch on b.
        val mask = (b - 1L).inv()
        for (i in 0 until LIMBS) {
            val t = mask and (p[i] xor q[i])
            p[i] = p[i] xor t
            q[i] = q[i] xor t
        }
    }

    private fun pack25519(out: ByteArray, n: LongArray) {
        val m = gf()
        val t = n.copyOf()
        car25519(t); car25519(t); car25519(t)
        // Two conditional subtractions of p = 2^255 - 19 (limbs 0xffed, 0xffff..., 0x7fff) leave
        // the fully reduced value.
        for (j in 0 until 2) {
            m[0] = t[0] - 0xffed
            for (i in 1 until LIMBS - 1) {
                m[i] = t[i] - 0xffff - ((m[i - 1] shr 16) and 1L)
                m[i - 1] = m[i - 1] and 0xffffL
            }
            m[LIMBS - 1] = t[LIMBS - 1] - 0x7fff - ((m[LIMBS - 2] shr 16) and 1L)
            val borrow = (m[LIMBS - 1] shr 16) and 1L
            m[LIMBS - 2] = m[LIMBS - 2] and 0xffffL
            // With no borrow, t - p was non-negative, so t takes m.
            sel25519(t, m, 1 - borrow)
        }
        for (i in 0 until LIMBS) {
            out[2 * i] = (t[i] and 0xff).toByte()
            out[2 * i + 1] = (t[i] shr 8).toByte()
        }
    }

    private fun unpack25519(out: LongArray, n: ByteArray) {
        for (i in 0 until LIMBS) {
            out[i] = (n[2 * i].toLong() and 0xff) + ((n[2 * i + 1].toLong() and 0xff) shl 8)
        }
        // RFC 7748 ignores the top bit of a u-coordinate.
        out[LIMBS - 1] = out[LIMBS - 1] and 0x7fff
    }

    private fun add(o: LongArray, a: LongArray, b: LongArray) {
        for (i in 0 until LIMBS) o[i] = a[i] + b[i]
    }

    private fun sub(o: LongArray, a: LongArray, b: LongArray) {
        for (i in 0 until LIMBS) o[i] = a[i] - b[i]
    }

    private fun mul(o: LongArray, a: LongArray, b: LongArray) {
        val t = LongArray(31)
        for (i in 0 until LIMBS) {
            for (j in 0 until LIMBS) t[i + j] += a[i] * b[j]
        }
        // High limbs fold down by 38 because 2^256 ≡ 38.
        for (i in 0 until LIMBS - 1) t[i] += 38 * t[i + 16]
        for (i in 0 until LIMBS) o[i] = t[i]
        car25519(o); car25519(o)
    }

    private fun square(o: LongArray, a: LongArray) = mul(o, a, a)

    private fun inv25519(o: LongArray, input: LongArray) {
        val c = input.copyOf()
        // Exponent p - 2 = 2^255 - 21 has every bit set except bits 2 and 4. An input of zero
        // yields zero.
        for (a in 253 downTo 0) {
            square(c, c)
            if (a != 2 && a != 4) mul(c, c, input)
        }
        for (i in 0 until LIMBS) o[i] = c[i]
    }

    /**
     * RFC 7748 §5: `n` treated as a 32-byte little-endian scalar with bits 0 (lsb), 1, 2,
     * and 255 cleared and bit 254 set, multiplied against `p` interpreted as a 32-byte
     * little-endian u-coordinate. Returns the packed 32-byte little-endian result — the
     * shared secret itself, not hashed.
     */
    fun scalarMult(n: ByteArray, p: ByteArray): ByteArray {
        require(n.size == 32 && p.size == 32)
        val z = n.copyOf()
        z[31] = ((z[31].toInt() and 127) or 64).toByte()
        z[0] = (z[0].toInt() and 248).toByte()

        val x = gf()
        unpack25519(x, p)
        val a = gf()
        val b = x.copyOf()
        val c = gf()
        val d = gf()
        val e = gf()
        val f = gf()
        a[0] = 1L
        d[0] = 1L

        // Bit 255 is always cleared by clamping, so the ladder starts at 254.
        for (i in 254 downTo 0) {
            val bit = ((z[i shr 3].toInt() shr (i and 7)) and 1).toLong()
            sel25519(a, b, bit)
            sel25519(c, d, bit)
            add(e, a, c)
            sub(a, a, c)
            add(c, b, d)
            sub(b, b, d)
            square(d, e)
            square(f, a)
            mul(a, c, a)
            mul(c, b, e)
            add(e, a, c)
            sub(a, a, c)
            square(b, a)
            sub(c, d, f)
            mul(a, c, CONST_121665)
            add(a, a, d)
            mul(c, c, a)
            mul(a, d, f)
            mul(d, b, x)
            square(b, e)
            // The second swap undoes the first, so the pairs end where the bit left them.
            sel25519(a, b, bit)
            sel25519(c, d, bit)
        }

        val zInv = gf()
        inv25519(zInv, c)
        val u = gf()
        // `u` holds x2 * z2^-1, the affine u-coordinate
        mul(u, a, zInv)

        val out = ByteArray(32)
        pack25519(out, u)
        // wipe the clamped copy of the secret scalar before returning
        z.fill(0)
        return out
    }
}
