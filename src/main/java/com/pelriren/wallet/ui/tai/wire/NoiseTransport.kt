package com.pelriren.wallet.ui.tai.wire

/**
 * A completed handshake: the [send] and [recv] cipher states, the handshake
 * hash and, if known, the remote static key.
 */
class NoiseTransport(
    val send: NoiseCipherState,
    val recv: NoiseCipherState,
    val handshakeHash: ByteArray,
    val remoteStatic: ByteArray?,
) {
    /**
     * Both directions' cipher states are wiped together; call this when the session ends.
     */
    fun wipe() {
        send.wipe()
        recv.wipe()
    }
}
