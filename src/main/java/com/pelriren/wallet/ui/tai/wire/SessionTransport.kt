package com.pelriren.wallet.ui.tai.wire

/**
 * The two half-keys a new session yields, split by role, each a 32-byte key,
 * plus the 32-byte handshake hash.
 */
class SessionTransport(
    val sendKey: ByteArray,
    val recvKey: ByteArray,
    val handshakeHash: ByteArray,
) {
    init {
        // Checked once here, so later users of the keys can rely on 32 bytes.
        require(sendKey.size == 32 && recvKey.size == 32) { "Split keys are 32 bytes" }
        require(handshakeHash.size == 32) { "the handshake hash is 32 bytes" }
    }

    /** Zeroize the half-keys; the handshake hash is left as is. */
    fun wipe() {
        // The constructor keeps the arrays it was given, so these are the caller's arrays, zeroed
        // in place.
        sendKey.fill(0)
        recvKey.fill(0)
    }
}
