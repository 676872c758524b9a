package com.pelriren.wallet.persist

/**
 * Keeps the BIP-39 recovery words and the optional passphrase on this device.
 */
interface SeedVault {
    /**
     * Only the presence check is synchronous; reading, storing and erasing suspend.
     */
    fun vaulted(): Boolean
    suspend fun load(): VaultedSeed?
    suspend fun store(words: String, passphrase: String?)
    suspend fun erase()
}
