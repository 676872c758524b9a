package com.pelriren.wallet.ui.tai.wallet

/** A complete plan: ordered steps plus named bind points. */
data class WalletPlan(
    val steps: List<WalletStep>,
    val bind: Map<String, WalletBindPath>
) {
    /**
     * The constructor enforces none of these caps; steps and bind are accepted as given.
     */
    companion object {
        /** Byte cap on the plan payload. */
        const val PLAN_BYTE_CAP = 4096
        /** Maximum number of tokens. */
        const val MAX_TOKENS = 32
        /** Maximum number of queries per plan. */
        const val MAX_QUERIES = 8
    }
}
