/*
 * Holds a hex key pair and its derivation string.
 */
package com.pelriren.wallet.engine

data class TaiWorkerKeys(
    val secretHex: String,
    val pubkeyHex: String,
    val derivation: String,
) {
    /**
     * Leaves out secretHex and shows only the first eight pubkey characters, so printing the keys
     * never prints the secret.
     */
    override fun toString(): String = "TaiWorkerKeys(pubkey=${pubkeyHex.take(8)}…, derivation=$derivation)"
}
