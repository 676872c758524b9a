package com.pelriren.wallet.ui.tai.wire

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * The seam above the KK state machine. [split] is only valid once [isComplete] is true.
 *
 * [wipe] zeroizes any retained state; [SessionManager]'s teardown calls it.
 */
interface SessionHandshake {
    /**
     * The payload defaults to empty, which is how the initiator's msg1 is written.
     */
    @Throws(SessionError::class, IOException::class, NoSuchAlgorithmException::class)
    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray

    @Throws(SessionError::class, NoSuchAlgorithmException::class)
    fun readMessage(message: ByteArray): ByteArray

    fun isComplete(): Boolean

    /** Retires the state. Success-only: it requires completion. */
    @Throws(SessionError.Handshake::class)
    fun split(): SessionTransport

    /**
     * A default no-op, so an implementation holding no secrets need not override it.
     */
    fun wipe() {}
}
