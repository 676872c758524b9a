package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.engine.SeedReading

/**
 * Guest import entry: collects the import model's state and hands it, together with the model's actions and
 * [onSweep], to the stateless [GuestImportScreen].
 */
@Composable
fun GuestImportScreen(model: GuestImportModel, onSweep: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED and resumes when the screen is
    // visible again.
    val phase by model.phase.collectAsStateWithLifecycle()
    val input by model.input.collectAsStateWithLifecycle()
    val readings by model.readings.collectAsStateWithLifecycle()
    val chosen by model.chosen.collectAsStateWithLifecycle()
    val readInFlight by model.readInFlight.collectAsStateWithLifecycle()
    val passphrase by model.passphrase.collectAsStateWithLifecycle()
    val hasPassphrase by model.hasPassphrase.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    val paths by model.paths.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val freshQuote by model.freshQuote.collectAsStateWithLifecycle()
    // Keyed on every collected input so `uiState` recomputes when any of them changes.
    val uiState = remember(model, phase, input, readings, chosen, readInFlight, passphrase, hasPassphrase, session, paths, history, freshQuote) { model.uiState() }
    // The named `ui` argument selects the stateless overload below, not this one, so the call does
    // not recurse.
    GuestImportScreen(
        ui = uiState,
        onChangeInput = model::setInput,
        onChooseWallet = model::choose,
        onSetPassphrase = model::setPassphrase,
        onRevealPassphrase = model::revealPassphraseField,
        onScanQr = model::startScan,
        onReenterKey = model::backToReading,
        onScanAnother = model::scanAnother,
        onSweep = onSweep,
    )
}

/** The framing callout pinned above the reused entry + scan chrome. */
@Composable
private fun GuestCallout() {
    // The minimum height keeps the callout at least `calloutMinHeight` tall even for short text;
    // longer text lets it grow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppTokens.calloutMinHeight)
            .padding(AppTokens.guestCalloutPadding),
        verticalArrangement = Arrangement.spacedBy(AppTokens.s1_5),
    ) {
        Text("USE ANYONE'S SEED.", style = AppType.wordmark1, color = AppTheme.colors.accent)
        Text(
            "Claim coins from anyone's account without creating a wallet. " +
                "Enter a seed — we'll sweep it to a brand-space account you control. No help needed.",
            style = AppType.body,
            color = AppTheme.colors.textSecondary,
        )
    }
}

/**
 * Stateless guest import screen: shows the sweep result when there is one, otherwise the callout above the reused
 * recovery entry and scan chrome.
 */
@Composable
fun GuestImportScreen(
    ui: GuestImportUiState,
    onChangeInput: (String) -> Unit,
    onChooseWallet: (SeedReading) -> Unit,
    onSetPassphrase: (String) -> Unit,
    onRevealPassphrase: () -> Unit,
    onScanQr: () -> Unit,
    onReenterKey: () -> Unit,
    onScanAnother: () -> Unit,
    onSweep: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once into a local so the null check below smart-casts it to non-null; a property of
    // another type read twice would not narrow.
    val sweep = ui.sweep
    if (sweep != null) {
        // A sweep result replaces the whole entry flow, callout included; the entry and scan
        // chrome are not shown while `sweep` stays non-null.
        GuestSweepSuccess(sweep, onSweep)
    } else {
        // No sweep yet: the callout + the reused entry/scan chrome (calls back into the model, never commits).
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AppTokens.s4)) {
            GuestCallout()
            // Only `ui.recovery` reaches the reused screen, so the sweep state never drives the
            // entry chrome.
            RecoveryScreen(
                ui = ui.recovery,
                onChangeInput = onChangeInput,
                onChooseWallet = onChooseWallet,
                onSetPassphrase = onSetPassphrase,
                onRevealPassphrase = onRevealPassphrase,
                onScanQr = onScanQr,
                onReenterKey = onReenterKey,
                onScanAnother = onScanAnother,
                onContinue = { /* guest mode never commits */ },
            )
        }
    }
}
