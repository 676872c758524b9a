package com.pelriren.wallet.wake

/** An installed UnifiedPush distributor. */
data class WakeDistributor(val packageName: String, val label: String)
