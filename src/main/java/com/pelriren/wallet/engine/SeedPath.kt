package com.pelriren.wallet.engine

/**
 * One derivation path found by a seed scan. It carries only descriptive fields and no key material.
 */
data class SeedPath(
    val purpose: Int,
    val account: Int,
    val scriptKind: String,
    val addressesUsed: Int,
    val balanceSats: Long,
    val txCount: Int,
    val sampleAddress: String,
    val immatureSats: Long,
    val own: Boolean,
)
