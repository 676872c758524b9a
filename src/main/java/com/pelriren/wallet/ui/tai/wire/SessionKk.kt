package com.pelriren.wallet.ui.tai.wire

/**
 * Collapse the Noise vocabulary to a session failure.
 *
 * [NoiseError.Unavailable] is not a handshake failure: it is a primitive this device can never
 * run, so it maps to [SessionError.Primitive]. Every other Noise failure is a refused handshake.
 */
internal fun NoiseError.asSessionError(): SessionError = when (this) {
    is NoiseError.Unavailable -> SessionError.Primitive
    // With no else branch, a new Noise failure must be mapped here before this compiles.
    NoiseError.Decrypt,
    NoiseError.Malformed,
    NoiseError.OutOfTurn,
    NoiseError.NonceExhausted,
    NoiseError.NoKey,
    NoiseError.NonContributory,
    NoiseError.BadParameters,
    NoiseError.Entropy -> SessionError.Handshake
}
