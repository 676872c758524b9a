package com.pelriren.wallet.ui.tai.worker

/** Baseline totals: a USD amount and the hire total in msat. */
data class EnvelopeBaseline(
    val usdTotal: Double,
    val hireMsatTotal: Long,
)
