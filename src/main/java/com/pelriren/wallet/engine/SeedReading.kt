package com.pelriren.wallet.engine

/**
 * What a read of a seed string determined. `mainnet` and `compressed` describe a single key, `wordCount` a
 * mnemonic; each is null where it does not apply. `becomesWallet` is whether the seed would create a wallet.
 */
data class SeedReading(
    val tag: String,
    val becomesWallet: Boolean,
    val mainnet: Boolean?,
    val compressed: Boolean?,
    val wordCount: Int?,
)
