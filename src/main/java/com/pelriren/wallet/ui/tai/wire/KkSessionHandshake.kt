package com.pelriren.wallet.ui.tai.wire

/**
 * A [SessionHandshake] — adapts a [NoiseHandshake] to the [SessionTransport] shape.
 *
 * `splitDone` is kept so [isComplete] still answers after `split()` moved the
 * records; `split()` copies each cipher's `k`, then wipes the handshake.
 */
class KkSessionHandshake internal constructor(
    private val noise: NoiseHandshake,
) : SessionHandshake {
    private var splitDone: Boolean = false
    private var transport: NoiseTransport? = null

    override fun isComplete(): Boolean = transport != null || splitDone

    /** True once the underlying [NoiseHandshake] has wiped. */
    val isWiped: Boolean get() = noise.isWiped

    override fun writeMessage(payload: ByteArray): ByteArray =
        when (val r = noise.writeMessage(payload)) {
            is NoiseResult.Ok -> {
                // The transport is set only by the message that completes the handshake. Earlier
                // messages leave it null.
                r.value.transport?.let { transport = it }
                r.value.bytes
            }
            is NoiseResult.Refused -> {
                // Any refusal wipes first, so a failed handshake can't be continued.
                wipe()
                throw r.error.asSessionError()
            }
        }

    override fun readMessage(message: ByteArray): ByteArray =
        when (val r = noise.readMessage(message)) {
            is NoiseResult.Ok -> {
                r.value.transport?.let { transport = it }
                r.value.payload
            }
            is NoiseResult.Refused -> {
                wipe()
                throw r.error.asSessionError()
            }
        }

    override fun split(): SessionTransport {
        // Calling split before completion, or on keys already erased, is a handshake error.
        val t = transport ?: throw SessionError.Handshake
        val send = t.send.keyBytes() ?: throw SessionError.Handshake
        val recv = t.recv.keyBytes() ?: throw SessionError.Handshake
        val out = SessionTransport(send, recv, t.handshakeHash)
        // Records moved; absorb the split so isComplete answers, then wipe handshake custody.
        splitDone = true
        // Cleared before wipe() so that wipe() touches only the handshake and t is wiped once,
        // below. isComplete then rests on splitDone.
        transport = null
        wipe()
        t.wipe() // the staged transport keys, erased
        return out
    }

    override fun wipe() {
        noise.wipe()
        transport?.wipe()
    }
}
