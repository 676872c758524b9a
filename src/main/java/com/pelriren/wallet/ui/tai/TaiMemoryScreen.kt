/*
 * Shows what tai remembers and the controls over it: the list of facts, export, erase, and the off
 * switch. It reads the facts, the refusal text, the erase residue and the hosted-erase state from
 * TaiMemoryModel. Three remembered local states, editing, deleting and erasing, decide which
 * AlertDialog is drawn after the main column, and a dialog's buttons clear its state before
 * anything else runs. Edits, pins, deletes and export are launched in the screen's coroutine scope
 * through helper functions, while erase starts with model.beginErase.
 */
package com.pelriren.wallet.ui.tai

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.ui.i18n.L10n
import com.pelriren.wallet.ui.tai.ComposableSingletonsTaiScreens as Labels
import kotlinx.coroutines.launch

/**
 * What tai remembers: the facts (tap one to edit, pin or delete it), export as JSON through the
 * system's file picker, erase, and the off switch.
 */
@Composable
fun TaiMemoryScreen(
    model: TaiMemoryModel,
    onBack: () -> Unit,
    onChat: () -> Unit,
    showSystemBars: Boolean = false,
    onTurnOff: () -> Unit = {},
) {
    val facts by model.facts.collectAsStateWithLifecycle()
    val refusal by model.refusal.collectAsStateWithLifecycle()
    val residue by model.eraseResidue.collectAsStateWithLifecycle()
    val hostedErase by model.hostedErase.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set from the outcome of the last export attempt, so the warning stays until a later export
    // succeeds.
    var exportFailed by remember { mutableStateOf(false) }
    // The picker hands back null when the user cancels; then nothing is written and exportFailed
    // keeps its old value.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportFailed = runCatching { exportMemoryTo(model, context, uri) }.isFailure }
    }
    var editing by remember { mutableStateOf<TaiFact?>(null) }
    var deleting by remember { mutableStateOf<TaiFact?>(null) }
    var erasing by remember { mutableStateOf(false) }
    // Read once per composition and used in three places: the road sentence, the erase dialog's
    // title and paragraphs, and the choice to return to chat after confirming.
    val road = model.eraseRoad()
    Column(
        Modifier.fillMaxSize().then(if (showSystemBars) Modifier.systemBarsPadding() else Modifier)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Memory", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onBack, content = Labels.memoryBackLabel)
        }
        refusal?.let { Text(it, color = noticeOrange, style = MaterialTheme.typography.bodySmall) }
        if (exportFailed) {
            Text("The export couldn't be written to that file.", color = noticeOrange, style = MaterialTheme.typography.bodySmall)
        }
        // Tapping anywhere on a fact row opens the edit dialog for that fact, and a divider
        // follows each row.
        facts.forEach { fact ->
            Column(Modifier.fillMaxWidth().clickable { editing = fact }) {
                Text(fact.text, style = MaterialTheme.typography.bodyMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the PINNED tier reads "pinned"; every other tier, quarantined included,
                    // gets the one-week line.
                    Text(
                        if (fact.tier == TaiFactTier.PINNED) "pinned" else "kept for a week unless pinned",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Pin is offered only for quarantined facts, and promoteFact runs in the
                    // screen scope.
                    if (fact.tier == TaiFactTier.QUARANTINED) {
                        TextButton(onClick = { scope.launch { promoteFact(model, fact) } }) { Text("Pin") }
                    }
                }
            }
            HorizontalDivider()
        }
        // exportFileName is passed to the picker as the suggested name for the new JSON document.
        OutlinedButton(onClick = { export.launch(model.exportFileName) }, content = Labels.exportMemoryLabel)
        OutlinedButton(onClick = { erasing = true }, content = Labels.eraseMemoryLabel)
        TaiEraseWire.roadSentence(road)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // hostedEraseSentence gives a line and a trouble flag; when trouble is set the line is
        // drawn in the notice colour.
        TaiEraseWire.hostedEraseSentence(hostedErase)?.let { (line, trouble) ->
            Text(line, color = if (trouble) noticeOrange else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
        }
        residue?.let { Text(it, color = noticeOrange, style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(onClick = onTurnOff, content = Labels.turnOffTaiLabel)
    }
    // Confirming closes the dialog first and then calls beginErase.
    if (erasing) {
        // The resources are captured here so that the title and paragraph builders can resolve
        // their strings through L10n.str.
        val res = context.resources
        AlertDialog(
            onDismissRequest = { erasing = false },
            title = { Text(TaiEraseWire.eraseFaceTitle(road) { L10n.str(res, it) }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TaiEraseWire.eraseFaceParagraphs(road) { L10n.str(res, it) }.forEach { Text(it) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        erasing = false
                        model.beginErase()
                        // Nothing is left to show here but the hosted answer.
                        if (road != TaiMemoryModel.EraseRoad.Hosted) onChat()
                    },
                    content = Labels.eraseEverythingLabel,
                )
            },
            dismissButton = { TextButton(onClick = { erasing = false }, content = Labels.eraseBackLabel) },
        )
    }
    // The draft is keyed on fact.id, so opening another fact starts from that fact's text; edits
    // stay local until Save launches editFact.
    editing?.let { fact ->
        var text by remember(fact.id) { mutableStateOf(fact.text) }
        AlertDialog(
            onDismissRequest = { editing = null },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
                    // Delete closes the edit dialog and opens the delete confirmation, so removing
                    // a fact always goes through that second dialog.
                    TextButton(onClick = { editing = null; deleting = fact }, content = Labels.deleteFactLabel)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { editing = null; scope.launch { editFact(model, fact, text) } },
                    content = Labels.saveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { editing = null }, content = Labels.editBackLabel) },
        )
    }
    // The confirmation shows the fact's text; confirming clears the state before launching
    // deleteFact, so the dialog closes at once.
    deleting?.let { fact ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = { Text(fact.text) },
            confirmButton = {
                TextButton(
                    onClick = { deleting = null; scope.launch { deleteFact(model, fact) } },
                    content = Labels.memoryDeleteLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = Labels.keepLabel) },
        )
    }
}
