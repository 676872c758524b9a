package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import com.pelriren.wallet.engine.SeedSweepQuote

/**
 * UI state of the seed welcome-back screen.
 */
data class SeedWelcomeUiState(
    val phase: SeedWelcomePhase,
    val session: Long?,
    val paths: List<SeedPath>,
    val history: List<SeedHistoryItem>,
    val shownSweepableSats: Long,
    val shownLockedSats: Long,
    val anythingFound: Boolean,
    val freshQuote: SeedSweepQuote?,
)
