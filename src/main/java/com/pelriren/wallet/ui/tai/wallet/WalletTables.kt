package com.pelriren.wallet.ui.tai.wallet

/**
 * The Wallet source tables as typed row data, plus an optional balance
 * snapshot. The row lists are copied on construction.
 */
class WalletTables(
    aiSpend: List<WalletRow>,
    lspFees: List<WalletRow>,
    aiIncome: List<WalletRow>,
    payments: List<WalletRow> = emptyList(),
    /** The balance snapshot; balance has no rowset of its own. */
    val balance: WalletBalanceSnapshot? = null,
) {
    /**
     * These are copies, so later changes to the caller's lists never reach these tables.
     */
    val aiSpend: List<WalletRow> = aiSpend.toList()
    val lspFees: List<WalletRow> = lspFees.toList()
    val aiIncome: List<WalletRow> = aiIncome.toList()

    /** The payments ledger source; empty unless supplied. */
    val payments: List<WalletRow> = payments.toList()

    fun rows(source: WalletSource): List<WalletRow> = when (source) {
        WalletSource.AI_SPEND -> aiSpend
        WalletSource.LSP_FEES -> lspFees
        WalletSource.AI_INCOME -> aiIncome
        WalletSource.PAYMENTS -> payments
        // BALANCE has no rowset — its value comes off
        // [WalletTables.balance], not a positional scan.
        WalletSource.BALANCE -> emptyList()
    }

    /**
     * This compares by value over all five fields. hashCode below combines the same five, so equal
     * tables hash alike; update both together.
     */
    override fun equals(other: Any?): Boolean =
        other is WalletTables &&
            aiSpend == other.aiSpend &&
            lspFees == other.lspFees &&
            aiIncome == other.aiIncome &&
            payments == other.payments &&
            balance == other.balance

    override fun hashCode(): Int = listOf(aiSpend, lspFees, aiIncome, payments, balance).hashCode()

    companion object {
        val EMPTY = WalletTables(emptyList(), emptyList(), emptyList())
    }
}
