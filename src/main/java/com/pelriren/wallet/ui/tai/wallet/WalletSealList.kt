package com.pelriren.wallet.ui.tai.wallet

/**
 * A spend view that carries only seals, with no scalar accessor.
 */
class WalletSealList(seals: List<WalletLedgerSeal>) : WalletSpendView {
    /**
     * Copies the list, so later changes to the caller's list don't alter these seals.
     */
    private val seals: List<WalletLedgerSeal> = seals.toList()
    override fun seals(): List<WalletLedgerSeal> = seals
}
