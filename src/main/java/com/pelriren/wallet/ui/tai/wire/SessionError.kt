package com.pelriren.wallet.ui.tai.wire

/**
 * Failure vocabulary of the secure session. Security failures carry no byte-level detail:
 * a refused handshake is "refused", never which step; a decrypt refusal is "authentication
 * failed", never any span.
 */
sealed class SessionError(message: String) : Exception(message) {

    /** No live session exists. */
    object NoSession : SessionError("no live session")

    /** The session's nonce budget is spent; a new handshake is needed. */
    object NeedsRehandshake : SessionError("session nonce life spent")

    /** The KK handshake did not verify. */
    object Handshake : SessionError("handshake refused")

    /** The frame layer could not be parsed. */
    object Malformed : SessionError("frame or record malformed")

    /** Frame authentication failed. */
    object Decrypt : SessionError("frame authentication failed")

    /** A primitive this device does not provide. */
    object Primitive : SessionError("ChaCha20-Poly1305 or HMAC-SHA256 is not provided on this device")

    /** Custody refused; [sentence] is the message to show. */
    class Custody(val sentence: String, cause: Throwable? = null) : SessionError(sentence) {
        /**
         * Exception(message) leaves the cause unset, so initCause may run once here; skipping null
         * keeps it unset instead of pinning it to null.
         */
        init {
            if (cause != null) initCause(cause)
        }
    }

    /** The session store refused to persist. */
    object Storage : SessionError("session store refused a persist")
}
