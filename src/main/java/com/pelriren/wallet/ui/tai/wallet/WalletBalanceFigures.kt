package com.pelriren.wallet.ui.tai.wallet

/** Balance figures in sats, as plain numbers without formatting. */
data class WalletBalanceFigures(
    val onchainSats: Long,
    val spendableOnchainSats: Long,
    val lightningSats: Long,
)
