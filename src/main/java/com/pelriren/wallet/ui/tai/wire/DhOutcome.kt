package com.pelriren.wallet.ui.tai.wire

/**
 * Result of an x25519 Diffie-Hellman: either the shared bytes or a typed
 * refusal, so there is no path that yields raw bytes unchecked.
 */
sealed interface DhOutcome {
    /**
     * A plain class, so equality is by reference; compare bytes with contentEquals.
     */
    class Shared(val bytes: ByteArray) : DhOutcome

    data object BadKeyLength : DhOutcome

    /** Low-order peer key: the shared secret is all-zero. */
    data object NonContributory : DhOutcome
}
