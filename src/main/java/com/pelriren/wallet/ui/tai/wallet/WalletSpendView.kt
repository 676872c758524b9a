package com.pelriren.wallet.ui.tai.wallet

/**
 * Read-only view of a Wallet artifact's ledger seals.
 */
interface WalletSpendView {

    /** The spend rows' seals; empty when no spend row carries a seal. */
    fun seals(): List<WalletLedgerSeal>
}
