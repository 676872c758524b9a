package com.pelriren.wallet.ui.contacts

import com.pelriren.wallet.engine.Payment

/**
 * One connection — counterparty id, its title and subtitle, whether it was named,
 * and the payments that went to it.
 */
data class ContactRow(
    val counterpartyId: String,
    val title: String,
    val named: Boolean,
    val subtitle: String,
    val payments: List<Payment>,
)
