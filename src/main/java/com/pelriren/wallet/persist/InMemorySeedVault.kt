package com.pelriren.wallet.persist

/**
 * A [SeedVault] kept in memory — no Keystore, no disk. [vaulted] reports whether a seed is
 * currently held.
 */
internal class InMemorySeedVault(private var seed: VaultedSeed? = null) : SeedVault {
    override suspend fun store(words: String, passphrase: String?) {
        seed = VaultedSeed(words, passphrase)
    }

    override suspend fun load(): VaultedSeed? = seed

    /**
     * Synchronous, unlike load: it only checks the held field, and erase makes it false.
     */
    override fun vaulted(): Boolean = seed != null

    override suspend fun erase() {
        seed = null
    }
}
