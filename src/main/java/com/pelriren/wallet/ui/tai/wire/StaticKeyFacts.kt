/*
 * Pairs a static public key with its KeyHardware value.
 */
package com.pelriren.wallet.ui.tai.wire

class StaticKeyFacts(
    val publicKey: ByteArray,
    val hardware: KeyHardware,
)
