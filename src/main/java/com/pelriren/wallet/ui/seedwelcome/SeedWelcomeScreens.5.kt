package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The two honesty notes on the seed screen.
 */
@Composable
fun SeedHonestyFootnotes() {
    Column(
        Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Caption(
            "Words carry on-chain money only. If the old wallet held a " +
                "lightning balance (Phoenix and friends), it stays with " +
                "that wallet's server — close out from the old wallet first.",
        )
        Caption(
            "Muun has no recovery words (it uses a recovery code and " +
                "emergency kit) — send your Muun balance to your pelriren " +
                "address instead.",
        )
    }
}

/**
 * Binds the [SweepConfirmModel] to the screen. Calls [SweepConfirmModel.start]
 * when the model first enters composition.
 */
@Composable
fun SweepConfirmScreen(
    model: SweepConfirmModel,
    onDone: () -> Unit,
) {
    // Keyed on the model, so start runs once per model instance entering composition, not on each
    // recomposition; passing a different model cancels this effect and starts the new one.
    LaunchedEffect(model) { model.start() }
    // Collection pauses while the lifecycle is below STARTED, so these values can lag until the
    // screen is visible again.
    val phase by model.phase.collectAsStateWithLifecycle()
    val quote by model.quote.collectAsStateWithLifecycle()
    val destination by model.destination.collectAsStateWithLifecycle()
    val satPerVb by model.satPerVb.collectAsStateWithLifecycle()
    val requotedAfterRefusal by model.requotedAfterRefusal.collectAsStateWithLifecycle()
    // start is also passed as onStart, so it can run again after the initial effect.
    SweepConfirmScreen(
        state = SweepConfirmUiState(
            phase = phase,
            quote = quote,
            destination = destination,
            satPerVb = satPerVb,
            requotedAfterRefusal = requotedAfterRefusal,
        ),
        onConfirm = model::confirm,
        onStart = model::start,
        onBack = onDone,
    )
}
