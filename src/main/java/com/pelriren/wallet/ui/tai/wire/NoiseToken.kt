package com.pelriren.wallet.ui.tai.wire

/** One token in a Noise handshake pattern. */
enum class NoiseToken { E, S, EE, ES, SE, SS, PSK }
