/*
 * Pairs an offer string and an on-chain address string, either possibly null.
 */
package com.pelriren.wallet.persist

data class ReceiveCodes(
    val offer: String?,
    val chainAddress: String?,
)
