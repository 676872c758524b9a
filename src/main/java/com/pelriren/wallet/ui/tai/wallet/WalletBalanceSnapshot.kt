package com.pelriren.wallet.ui.tai.wallet

/**
 * A wallet balance in millisatoshis. [msat] looks up one of [FIELDS] by name;
 * any other name gives null.
 */
data class WalletBalanceSnapshot(
    val onchainMsat: Long,
    val lightningMsat: Long,
    val spendableMsat: Long,
    val pendingMsat: Long,
    val totalMsat: Long,
) {
    /**
     * Names ending "_sats" still return millisatoshis. Keep these branches matching FIELDS.
     */
    fun msat(field: String): Long? = when (field) {
        "onchain_sats" -> onchainMsat
        "lightning_sats" -> lightningMsat
        "spendable" -> spendableMsat
        "pending" -> pendingMsat
        "total" -> totalMsat
        else -> null
    }

    /**
     * WalletBinder checks FIELDS before calling msat, so both lists must agree.
     */
    companion object {
        /** Field names accepted by [msat]. */
        val FIELDS: Set<String> = setOf(
            "onchain_sats", "lightning_sats", "spendable", "pending", "total",
        )
    }
}
