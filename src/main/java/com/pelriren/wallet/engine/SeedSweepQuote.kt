package com.pelriren.wallet.engine

/** The core's fee estimate for a sweep. */
data class SeedSweepQuote(
    val utxoCount: Int,
    val totalSats: Long,
    val feeSats: Long,
    val receivesSats: Long,
    val immatureCount: Int,
    val immatureSats: Long,
    /** Non-null when the core refuses the sweep, with its reason. */
    val refusal: String?,
)
