package com.pelriren.wallet.ui.tai.wallet

/** The slice of a sealed record the ledger needs: when, which route, and its cost. */
data class WalletLedgerSeal(
    val id: String,
    val ts: Long,
    val route: String?,
    val cost: WalletTurnCost?,
)
