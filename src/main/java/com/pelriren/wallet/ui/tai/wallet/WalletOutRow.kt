/*
 * Row of optional values: msat and USD amounts, count, timestamp and party.
 */
package com.pelriren.wallet.ui.tai.wallet

data class WalletOutRow(
    val msat: Long?,
    val usd: Double?,
    val count: Int?,
    val ts: Long?,
    val party: String?,
)
