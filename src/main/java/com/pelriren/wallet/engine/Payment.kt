package com.pelriren.wallet.engine

/** One wallet transaction, as the UI reads it. */
public data class Payment(
    /** The opaque payment key. */
    val key: String,
    /** True when funds flow IN to the wallet. */
    val inbound: Boolean,
    val status: PaymentStatus,
    /** Amount magnitude in msat; null when it is not known. */
    val amountMsat: Long?,
    val kind: PaymentKind,
    val unixTimestamp: Long,
    /** The payment preimage; null on a payment that carries none. */
    val preimage: String?,
    /** The on-chain txid; null when there is none. */
    val txid: String?,
    /** The confirmed transaction's block height; null when not confirmed. */
    val confirmedHeight: Int?,
    /** The payer's own note; null when the payer sent none. */
    val payerNote: String?,
    /** Inbound JIT skim, msat; null when there is none. */
    val skimmedMsat: Long?,
)
