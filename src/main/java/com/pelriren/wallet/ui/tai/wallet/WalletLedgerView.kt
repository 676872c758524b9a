/*
 * Read-only ledger access: payments, completeness and balances must be implemented, while notes,
 * contacts and counterparty maps default to empty so implementations may omit them.
 */
package com.pelriren.wallet.ui.tai.wallet

interface WalletLedgerView {
    fun payments(): List<WalletPaymentRecord>
    fun historyIsComplete(): Boolean
    fun balances(): WalletBalanceFigures?

    fun payoutNotes(): Map<String, String> = emptyMap()

    fun ownerNotes(): Map<String, String> = emptyMap()

    fun contacts(): List<WalletContact> = emptyList()

    fun sentTo(): Map<String, String> = emptyMap()

    fun sentToLabels(): Map<String, String> = emptyMap()
}
