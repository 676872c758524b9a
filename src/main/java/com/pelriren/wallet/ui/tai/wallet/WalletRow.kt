package com.pelriren.wallet.ui.tai.wallet

/**
 * One payment as read from the wallet for the local compute.
 */
data class WalletRow(
    val ts: Long,
    val msat: Long? = null,
    val usd: Double? = null,
    val inbound: Boolean = false,
    val status: String = "succeeded",
    val kind: String? = null,
    val party: String? = null,
    val note: String? = null,
    val route: String? = null,
)
