package com.pelriren.wallet.engine

/**
 * A parsed invoice.
 *
 * @property paymentHash payment hash of the invoice.
 * @property amountMsat  requested amount in millisatoshis, or null for a
 *   zero-amount ("amountless") invoice.
 * @property payee       payee node.
 * @property description invoice description (may be empty).
 * @property expired     true if the invoice has expired.
 */
data class DecodedInvoice(
    val paymentHash: String,
    val amountMsat: Long?,
    val payee: String,
    val description: String,
    val expired: Boolean,
)
