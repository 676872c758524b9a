/*
 * Plain data holder pairing a model string with a nullable lastSeen value.
 */
package com.pelriren.wallet.ui.tai

data class TaiObservedMarketModel(
    val model: String,
    val lastSeen: Long?,
)
