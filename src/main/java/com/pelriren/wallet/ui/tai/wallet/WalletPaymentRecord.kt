package com.pelriren.wallet.ui.tai.wallet

/** The payment fields needed to classify, time and note a payment. */
data class WalletPaymentRecord(
    val key: String,
    val inbound: Boolean,
    val status: String,
    val amountMsat: Long?,
    val kind: String,
    val unixTimestamp: Long,
    val payerNote: String?,
    val skimmedMsat: Long?
)
