package com.pelriren.wallet.ui.tai.wire

import java.security.NoSuchAlgorithmException

/**
 * Mints fresh handshake state for each dial or answer.
 */
interface SessionHandshakeFactory {
    /**
     * Each call must return new state; every dial and every answer asks again.
     */
    @Throws(SessionError::class, NoSuchAlgorithmException::class)
    suspend fun initiator(): SessionHandshake
    @Throws(SessionError::class, NoSuchAlgorithmException::class)
    suspend fun responder(): SessionHandshake
}
