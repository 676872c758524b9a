package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle

private val CalmAmber = Color(0xFFE8710A)

private val SettledGreen = Color(0xFF1E8E3E)

/** The single screen bound to a [SeedWelcomeModel] — starts the scan on entry. */
@Composable
fun SeedWelcomeScreen(model: SeedWelcomeModel, onSweep: () -> Unit) {
    // Keyed on model, so the scan starts once per model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.startScanOnEntry() }
    val phase by model.phase.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    val paths by model.paths.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val quote by model.freshQuote.collectAsStateWithLifecycle()
    // Keyed on every collected value so uiState() is rebuilt whenever any flow emits; dropping a
    // key would keep the previous state.
    val state = remember(model, phase, session, paths, history, quote) { model.uiState() }
    SeedWelcomeScreen(
        state = state,
        onStartScan = model::startScan,
        onFinish = model::finish,
        onSweep = onSweep,
    )
}
