package com.pelriren.wallet.ui.tai

/** The per-turn record of whether Tai searched the web, and what it read. */
data class TaiSearchTrail(
    /** Whether the web was read at all this turn. */
    val searched: Boolean,
    val queries: List<String> = emptyList(),
    val sources: List<TaiSearchSource> = emptyList(),
    val failures: List<TaiSearchFailure> = emptyList(),
)
