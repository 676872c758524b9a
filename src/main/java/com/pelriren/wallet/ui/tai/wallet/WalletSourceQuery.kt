package com.pelriren.wallet.ui.tai.wallet

/**
 * One query against a Wallet [source], selecting rows via [filter] and
 * optionally aggregated ([agg]), ranked ([rank]) or grouped ([group]).
 */
data class WalletSourceQuery(
    val id: String,
    val source: WalletSource,
    val filter: WalletFilter,
    val agg: WalletAgg?,
    val rank: WalletRank?,
    val group: WalletGroup?,
)
