package com.pelriren.wallet.persist

/** The vaulted BIP-39 seed. */
class VaultedSeed(val words: String, val passphrase: String?) {
    // `data class` would auto-generate `toString` leaking both fields verbatim
    // into any `println`/logger/assert-message.
    override fun toString(): String = "VaultedSeed(words=<redacted>, passphrase=<redacted>)"
}
