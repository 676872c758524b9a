package com.pelriren.wallet.engine

/** One payment in a path's history. */
data class SeedHistoryItem(val txid: String, val height: Int?, val time: Long?, val deltaSats: Long)
