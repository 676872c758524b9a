package com.pelriren.wallet.ui.tai.wallet

/**
 * The payment filter. Every field has a default; `status` defaults to
 * "succeeded".
 */
data class WalletFilter(
    val period: WalletPeriod? = null,
    val direction: String? = null,
    val status: String = "succeeded",
    val kind: String? = null,
    val counterpartyName: String? = null,
    val noteNeedle: String? = null,
    val amountAboveMsat: Long? = null,
    val amountBelowMsat: Long? = null,
    val route: String? = null,
)
