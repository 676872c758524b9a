package com.pelriren.wallet.engine

/** A seed scan: its session and the paths it found. */
data class SeedDiscovery(val session: Long, val paths: List<SeedPath>)
