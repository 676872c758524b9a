package com.pelriren.wallet.ui.tai.wire

/** Why a Noise operation failed. */
sealed interface NoiseError {
    /** Short fixed wording of the failure. */
    val sentence: String

    /** The key agreement was non-contributory. */
    data object NonContributory : NoiseError {
        /**
         * Each object's sentence is a constant, so one failure always reads the same and carries
         * nothing from the failing input.
         */
        override val sentence = "non-contributory key agreement"
    }

    /** Authentication of a message failed. */
    data object Decrypt : NoiseError {
        /**
         * One wording serves every authentication failure, so the text alone cannot tell which
         * message or key failed.
         */
        override val sentence = "authentication failed"
    }

    /** A handshake message came out of turn. */
    data object OutOfTurn : NoiseError {
        override val sentence = "handshake message out of turn"
    }

    /** A message did not fit its pattern. */
    data object Malformed : NoiseError {
        override val sentence = "message does not fit its pattern"
    }

    /** A cipher state has no key. */
    data object NoKey : NoiseError {
        override val sentence = "cipher state has no key"
    }

    /** The nonce space is exhausted. */
    data object NonceExhausted : NoiseError {
        override val sentence = "nonce space exhausted"
    }

    /** An ephemeral key could not be drawn for lack of OS entropy. */
    data object Entropy : NoiseError {
        override val sentence = "no OS entropy for an ephemeral key"
    }

    /** The handshake parameters do not fit the pattern. */
    data object BadParameters : NoiseError {
        override val sentence = "handshake parameters do not fit the pattern"
    }

    /** The operation is unavailable; the sentence is given by the caller. */
    data class Unavailable(override val sentence: String) : NoiseError
}
