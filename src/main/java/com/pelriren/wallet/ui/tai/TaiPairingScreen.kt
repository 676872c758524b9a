/*
 * Renders the companion page from the many flows of CompanionPairingModel. It picks exactly one
 * face, in a fixed priority: a live link, then a stale or refused bond, then a pending code match,
 * then the paste-and-pair form. Every button or edit calls straight back into the model, whose
 * flows then choose the next face. The forget prompt is local state that only this composable
 * holds. The wallet lane and worker sections sit under whichever face is shown and receive the
 * link, which is null whenever the page is not paired.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.ui.tai.ComposableSingletonsTaiScreens as Labels
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLaneSection
import com.pelriren.wallet.ui.tai.worker.WorkerSection
import com.pelriren.wallet.ui.tai.worker.WorkerSurface

/**
 * The companion page: paste a pairing payload and match the code, or, once paired, the bond,
 * the lanes it opens and the way to forget it.
 */
@Composable
fun TaiPairingScreen(
    model: CompanionPairingModel,
    onBack: (() -> Unit)? = null,
    onOpenTai: (() -> Unit)? = null,
    walletLane: WalletLaneModel? = null,
    workerSurface: WorkerSurface? = null,
    onOpenEnvelope: () -> Unit = {},
) {
    // Each flow is collected with lifecycle awareness, so the page stops reading them while its
    // lifecycle is below STARTED.
    val pasted by model.pasted.collectAsStateWithLifecycle()
    val busy by model.pairing.collectAsStateWithLifecycle()
    val errorText by model.errorText.collectAsStateWithLifecycle()
    val link by model.link.collectAsStateWithLifecycle()
    val staleBond by model.staleBond.collectAsStateWithLifecycle()
    val bondRefusal by model.bondRefusal.collectAsStateWithLifecycle()
    val pending by model.pending.collectAsStateWithLifecycle()
    val confirming by model.confirming.collectAsStateWithLifecycle()
    val waitingCompanion by model.waitingCompanion.collectAsStateWithLifecycle()
    val justPaired by model.justPaired.collectAsStateWithLifecycle()
    val progressText by model.progressText.collectAsStateWithLifecycle()
    val forgetNote by model.forgetNote.collectAsStateWithLifecycle()
    // The effect is keyed on the model. The object it returns is disposed when the page leaves
    // composition or a different model is passed.
    DisposableEffect(model) { TaiPairingDisposable(model) }
    // Plain remember survives recomposition but not activity recreation, so an open forget prompt
    // closes on a configuration change.
    var askForget by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Companion", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (onBack != null) TextButton(onClick = onBack, content = Labels.pairingBackLabel)
        }
        // Copying the delegated states into locals lets the branches below smart-cast them to
        // non-null, which delegated properties do not allow.
        val paired = link
        val waiting = pending
        // Branch order is the priority. A present link wins even when a stale bond, refusal or
        // pending match is also set, and the form shows only when all four are null.
        when {
            paired != null -> {
                // The banner and the start-chatting button appear only while justPaired is set; a
                // null onOpenTai hides the button but keeps the banner.
                if (justPaired) {
                    Text(CompanionPairingModel.PAIRED_BANNER_TEXT, color = pairedGreen)
                    if (onOpenTai != null) Button(onClick = onOpenTai, content = ComposableSingletonsTaiTurnOn.startChattingLabel)
                }
                Text(TaiRouteStrip.line(paired), style = MaterialTheme.typography.bodyMedium)
                Text(
                    paired.endpoint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(onClick = { askForget = true }, content = Labels.pairedForgetCompanionLabel)
            }
            // When both are set, the refusal's own sentence is shown in place of the generic
            // stale-bond text.
            staleBond != null || bondRefusal != null -> {
                Text(
                    bondRefusal?.sentence ?: CompanionPairingModel.STALE_BOND_TEXT,
                    color = noticeOrange,
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(onClick = { model.forgetStale() }, content = Labels.staleForgetCompanionLabel)
            }
            // Progress and error text are passed in because the form branch, which otherwise shows
            // them, is not composed while a match is pending.
            waiting != null -> ConfirmFace(
                waiting, confirming, waitingCompanion, errorText, progressText,
                { model.confirm() }, { model.cancelConfirmation() },
            )
            else -> {
                // The field is disabled while pairing runs, so the payload cannot change under an
                // in-flight pair call.
                OutlinedTextField(
                    value = pasted,
                    onValueChange = model::setPasted,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = Labels.payloadPrompt,
                    enabled = !busy,
                )
                // Pair needs an idle model and non-blank text; a payload of only spaces keeps the
                // button disabled.
                Button(onClick = { model.pair() }, enabled = !busy && pasted.isNotBlank()) {
                    Text(if (busy) "Pairing…" else "Pair")
                }
                progressText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                errorText?.let { Text(it, color = noticeOrange, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // The forget note sits outside the when, so it still shows after a forget has moved the
        // page to another face.
        forgetNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // paired is null in every branch but the first, so these sections see the unpaired state
        // there.
        walletLane?.let { WalletLaneSection(it, paired) }
        workerSurface?.let { WorkerSection(it, paired, onOpenEnvelope) }
    }
    // The dialog is outside the scrolling column. Both buttons clear askForget first, and only the
    // confirm button calls model.forget().
    if (askForget) {
        AlertDialog(
            onDismissRequest = { askForget = false },
            title = { Text("Forget this companion?") },
            confirmButton = {
                TextButton(onClick = { askForget = false; model.forget() }, content = Labels.forgetLabel)
            },
            dismissButton = { TextButton(onClick = { askForget = false }, content = Labels.keepItLabel) },
        )
    }
}

/** The code-match pane: the code the companion shows, then confirm or cancel. */
@Composable
fun ConfirmFace(
    pending: TaiPendingPairing,
    confirming: Boolean,
    waitingCompanion: Boolean,
    errorText: String?,
    progressText: String?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Check that your Mac shows the same code", style = MaterialTheme.typography.bodyMedium)
        Text(TaiPairingCodec.displayCode(pending.code), style = MaterialTheme.typography.displaySmall)
        if (waitingCompanion) Text(CompanionPairingModel.WAITING_COMPANION_TEXT, style = MaterialTheme.typography.bodySmall)
        progressText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        errorText?.let { Text(it, color = noticeOrange, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Confirm is disabled while a confirmation is running, but cancel stays enabled
            // throughout.
            Button(onClick = onConfirm, enabled = !confirming) { Text(if (confirming) "Confirming…" else "It matches") }
            TextButton(onClick = onCancel, content = Labels.cancelLabel)
        }
    }
}
