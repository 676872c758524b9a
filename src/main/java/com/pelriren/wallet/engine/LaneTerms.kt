package com.pelriren.wallet.engine

/**
 * The demand-lane terms, both in sats.
 */
data class LaneTerms(val minReceiveSats: Long, val setupFeeSats: Long)
