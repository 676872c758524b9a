package com.pelriren.wallet.ui.tai.wire

/** A Noise message written: the encrypted message bytes and the transport, if final. */
class NoiseWritten(val bytes: ByteArray, val transport: NoiseTransport?)
