package com.pelriren.wallet.ui.tai.wire

/**
 * The outcome of opening a frame: either its plaintext, or a silent discard.
 */
sealed interface SessionOpen {
    /** The frame opened; carries its plaintext. */
    class Accepted(val plaintext: ByteArray) : SessionOpen {
        /**
         * Arrays compare by identity, so equality and hashing use their contents.
         */
        override fun equals(other: Any?): Boolean = other is Accepted && plaintext.contentEquals(other.plaintext)
        override fun hashCode(): Int = plaintext.contentHashCode()
        /**
         * Only the size is printed, so logs never carry plaintext.
         */
        override fun toString(): String = "Accepted(${plaintext.size} bytes)"
    }
    /** The frame matched no session or did not open. */
    object Discarded : SessionOpen {
        override fun toString(): String = "Discarded"
    }
}
