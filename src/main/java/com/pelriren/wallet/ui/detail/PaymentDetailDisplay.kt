/*
 * Bundles one payment's detail fields into a data class with read-only properties, value equality
 * and copy; amountSats and fiatLine default to null when omitted.
 */
package com.pelriren.wallet.ui.detail

data class PaymentDetailDisplay(
    val inbound: Boolean,
    val headline: String?,
    val headlineGood: Boolean,
    val rows: List<DetailRow>,
    val identifiers: List<IdentifierBlock>,
    val amountSats: Long? = null,
    val fiatLine: String? = null,
    val hasNote: Boolean,
    val senderPrivacyLine: Boolean,
    val laneFeeFootnote: Boolean,
    val removeOffered: Boolean
)
