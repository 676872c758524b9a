package com.pelriren.wallet.ui.tai.wallet

/*
 * The sources tai's wallet computes over, each with its wire string.
 */
enum class WalletSource(val wire: String) {
    AI_SPEND("ai_spend"),
    LSP_FEES("lsp_fees"),
    AI_INCOME("ai_income"),
    PAYMENTS("payments"),

    /** The current balance. */
    BALANCE("balance");

    companion object {
        /**
         * The match is exact and case-sensitive; an unknown wire string gives null.
         */
        fun fromWire(raw: String): WalletSource? = entries.firstOrNull { it.wire == raw }
    }
}
