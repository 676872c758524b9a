/*
 * Holds one fixed set of payments, balance figures, owner notes, contacts and sent-to labels, and
 * serves them through the WalletLedgerView getters, which return the stored values unchanged.
 */
package com.pelriren.wallet.ui.tai.wallet

internal class WalletLedgerSnapshot(
    payments: List<WalletPaymentRecord>,
    private val figures: WalletBalanceFigures?,
    private val complete: Boolean,
    ownerNotes: Map<String, String> = emptyMap(),
    contacts: List<WalletContact> = emptyList(),
    // Sent-to labels; empty unless supplied.
    sentTo: Map<String, String> = emptyMap(),
) : WalletLedgerView {
    /**
     * The collections are copied on construction, so later changes the caller makes to the lists
     * or maps it passed in don't show through this snapshot.
     */
    private val payments: List<WalletPaymentRecord> = payments.toList()
    private val ownerNotes: Map<String, String> = ownerNotes.toMap()
    private val contacts: List<WalletContact> = contacts.toList()
    private val sentTo: Map<String, String> = sentTo.toMap()

    override fun payments(): List<WalletPaymentRecord> = payments
    override fun balances(): WalletBalanceFigures? = figures
    override fun historyIsComplete(): Boolean = complete
    override fun ownerNotes(): Map<String, String> = ownerNotes
    override fun contacts(): List<WalletContact> = contacts
    override fun sentTo(): Map<String, String> = sentTo

    companion object {
        /**
         * Placeholder with no payments, no figures and complete set to false, so history reads as
         * not fully loaded.
         */
        val UNLOADED = WalletLedgerSnapshot(
            payments = emptyList(),
            figures = null,
            complete = false,
        )
    }
}
