package com.pelriren.wallet.engine

/**
 * On-chain fee tiers, RELAXED (slow) to PRIORITY (soon), in sat/vB.
 *
 * [live] tells whether the figures are live rather than a fallback.
 */
data class FeeTiers(
    val relaxedSatVb: Long,
    val normalSatVb: Long,
    val prioritySatVb: Long,
    val live: Boolean,
)
