/*
 * Ledger totals: earnings, spending in msat and USD, fees and entry count.
 */
package com.pelriren.wallet.ui.tai.wallet

data class WalletLedgerStats(
    val earnedMsat: Long,
    val spendUsd: Double,
    val spendMsat: Long,
    val feesMsat: Long,
    val entryCount: Int,
)
