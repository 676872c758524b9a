/*
 * Holds a sweep confirmation's phase, nullable quote, destination and fee rate in sat/vB.
 */
package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.engine.SeedSweepQuote

data class SweepConfirmUiState(
    val phase: SweepConfirmPhase,
    val quote: SeedSweepQuote?,
    val destination: String,
    val satPerVb: Long,
    val requotedAfterRefusal: Boolean = false,
)
