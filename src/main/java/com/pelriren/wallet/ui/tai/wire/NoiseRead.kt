package com.pelriren.wallet.ui.tai.wire

/** A Noise message read: the decrypted payload and the split transport, if final. */
class NoiseRead(val payload: ByteArray, val transport: NoiseTransport?)
