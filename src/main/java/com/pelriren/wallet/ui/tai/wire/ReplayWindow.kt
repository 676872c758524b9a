package com.pelriren.wallet.ui.tai.wire

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A 1024-bit replay window. Immutable: [committed] returns a new window and
 * the caller decides when to persist it.
 */
class ReplayWindow private constructor(
    /** High-water: the greatest committed `op_seq`. */
    val hw: Long,
    /** Bit `pos` marks `hw - pos`; word 0 holds positions 0..63. */
    private val bits: LongArray,
) {
    enum class Verdict {
        /** above `hw` */
        FRESH_HIGH,

        /** inside the window and not yet seen */
        IN_WINDOW,

        /** already seen inside the window */
        REPLAY,

        /** too far below `hw` to be tracked */
        BELOW,
    }

    fun check(n: Long): Verdict {
        if (n > hw) return Verdict.FRESH_HIGH
        val pos = hw - n
        // Example: hw 2000, n 977 gives pos 1023, the oldest tracked slot; n 976 gives pos 1024,
        // BELOW.
        return if (pos >= SessionWire.WINDOW_BITS) {
            Verdict.BELOW
        } else if (get(pos)) {
            Verdict.REPLAY
        } else {
            Verdict.IN_WINDOW
        }
    }

    /**
     * A fresh window with [n] committed. Committing below the window is a
     * caller error.
     */
    fun committed(n: Long): ReplayWindow =
        if (n > hw) {
            // Raising hw by d ages every mark by d positions; marks pushed past 1023 drop out.
            // Example: hw 10 -> 75 shifts by 65, so old position 0 lands at word 1, bit 1.
            val shifted = shifted(n - hw)
            // Position 0 is the new hw itself.
            mark(shifted, 0L)
            ReplayWindow(hw = n, bits = shifted)
        } else {
            // Cloned so the receiver stays unchanged.
            val copy = bits.clone()
            val pos = hw - n
            require(pos < SessionWire.WINDOW_BITS) { "commit below the window is a caller error" }
            mark(copy, pos)
            ReplayWindow(hw = hw, bits = copy)
        }

    private fun get(pos: Long): Boolean {
        val word = bits[(pos / 64).toInt()]
        return (word ushr (pos % 64).toInt()) and 1L == 1L
    }

    private fun mark(
        arr: LongArray,
        pos: Long,
    ) {
        val index = (pos / 64).toInt()
        arr[index] = arr[index] or (1L shl (pos % 64).toInt())
    }

    private fun shifted(by: Long): LongArray {
        // A jump of 1024 or more leaves no earlier mark inside the window.
        if (by >= SessionWire.WINDOW_BITS) return LongArray(WORDS)
        val words = (by / 64).toInt()
        val shift = (by % 64).toInt()
        val result = LongArray(WORDS)
        for (i in 0 until WORDS) {
            val target = i + words
            if (target < WORDS) result[target] = result[target] or (bits[i] shl shift)
            // With shift 0, ushr 64 would mask to ushr 0 on the JVM and copy the whole word again.
            if (shift > 0) {
                val upper = target + 1
                if (upper < WORDS) result[upper] = result[upper] or (bits[i] ushr (64 - shift))
            }
        }
        return result
    }

    /** The 128-byte little-endian words, hex-encoded. */
    val bitsHex: String get() {
        val buffer = ByteBuffer.allocate(WORDS * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (w in bits) buffer.putLong(w)
        return SessionWire.hex(buffer.array())
    }

    /**
     * Compares bit contents, not array identity.
     */
    override fun equals(other: Any?): Boolean = other is ReplayWindow && other.hw == hw && other.bits.contentEquals(bits)

    override fun hashCode(): Int = hw.hashCode() * 31 + bits.contentHashCode()

    override fun toString(): String = "ReplayWindow(hw=$hw)"

    companion object {
        const val WORDS = 16

        fun empty(): ReplayWindow = ReplayWindow(hw = 0L, bits = LongArray(WORDS))

        fun fromParts(
            hw: Long,
            bitsHex: String,
        ): ReplayWindow? {
            // A stored hw must lie in 0..4095, or the window is not restored.
            if (hw < 0 || hw >= SessionWire.REHANDSHAKE_AT_N) return null
            val decoded = SessionWire.unhex(bitsHex) ?: return null
            if (decoded.size != WORDS * 8) return null
            val b = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN)
            val longs = LongArray(WORDS) { b.long }
            return ReplayWindow(hw = hw, bits = longs)
        }
    }
}
