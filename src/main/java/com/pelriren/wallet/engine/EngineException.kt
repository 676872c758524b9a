package com.pelriren.wallet.engine

/**
 * Exceptions raised by the engine.
 */
sealed class EngineException(message: String) : Exception(message) {
    /**
     * Carries only the given message; no cause is attached.
     */
    class Wallet(message: String) : EngineException(message)
}
