package com.pelriren.wallet.engine

/**
 * Amounts are in sats, except inboundCapacityMsat, which is in millisatoshis.
 */
data class Balances(
    /** Everything the wallet holds on chain, spendable or not. */
    val onchainSats: Long,
    /** What an on-chain send can move. */
    val spendableOnchainSats: Long,
    val lightningSats: Long,
    val channelCount: Int,
    val inboundCapacityMsat: Long,
)
