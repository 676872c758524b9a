/*
 * Renders the contacts feature in Compose. The model-bound ContactsScreen collects the model's
 * history, snapshot, refusal and rename-error flows, builds rows with contactRows, and passes a
 * ContactsUiState to the stateless ContactsScreen. That overload picks ContactList or
 * ContactDetail by matching a saved selected code against each row's counterpartyId. Rename
 * requests leave through onRename, which the model-bound overload wires to model.rename, and
 * payment taps leave through onOpenPayment. ContactDetail uses CopyableCode to copy a contact's
 * code and flash a confirmation.
 */
package com.pelriren.wallet.ui.contacts

import android.content.ClipData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.engine.Payment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Text shown in place of the code while the copy confirmation is up.
 */
const val COPIED_LABEL = "Copied"

/** How long the "Copied" flash replaces the code. */
private const val COPIED_MILLIS = 1_600L

/** Green shown for the copy confirmation. */
val ArrivedGreen = Color(0xFF1E8E3E)

/**
 * Colour for the refusal sentence in the list and the rename error in the detail.
 */
private val ErrorRed = Color(0xFFB3261E)

/**
 * Shows a code in monospace; tapping it copies the raw value to the clipboard
 * and briefly shows [COPIED_LABEL] in its place.
 */
@Composable
fun CopyableCode(display: String, copy: String) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Keyed on copy, so a new value to copy starts with the flag false and drops any flash still
    // showing.
    val copied = remember(copy) { mutableStateOf(false) }

    // Restarts whenever the flag changes. When it turns true, the effect waits COPIED_MILLIS and
    // clears it. Clearing restarts the effect, which then does nothing. A second tap during the
    // flash sets true again without changing the value, so the timer is not extended.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            delay(COPIED_MILLIS)
            copied.value = false
        }
    }

    // While copied, this shows the label in the default font, plain style and ArrivedGreen.
    // Otherwise it shows the display text in monospace, forced left-to-right, so a code keeps its
    // character order in right-to-left locales.
    Text(
        if (copied.value) COPIED_LABEL else display,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // setClipEntry is a suspend call, so it runs in the composition's scope. The flag
                // is set only after the call returns, so a failing copy never shows the
                // confirmation. The clipboard gets copy, not display.
                scope.launch {
                    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("code", copy)))
                    copied.value = true
                }
            },
        fontFamily = if (copied.value) FontFamily.Default else FontFamily.Monospace,
        style = if (copied.value) {
            MaterialTheme.typography.bodySmall
        } else {
            MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Ltr)
        },
        color = if (copied.value) ArrivedGreen else MaterialTheme.colorScheme.onSurface,
    )
}

/** Collects the model's flows and renders the contacts from them. */
@Composable
fun ContactsScreen(
    model: ContactsModel,
    btcUnit: Boolean,
    onOpenPayment: (Payment) -> Unit = {},
) {
    // The Unit key runs load once each time this enters composition, not on every recomposition.
    LaunchedEffect(Unit) { model.load() }
    val history by model.history.collectAsStateWithLifecycle()
    val snapshot by model.snapshot.collectAsStateWithLifecycle()
    val refusalSentence by model.refusalSentence.collectAsStateWithLifecycle()
    val renameError by model.renameError.collectAsStateWithLifecycle()
    // Not remembered, so the rows are rebuilt on every recomposition from the latest history and
    // snapshot.
    val rows = contactRows(history, snapshot, model.locale, model.zone)
    // nowSeconds is read at recomposition time, so the time in the state only moves on when this
    // composable recomposes.
    ContactsScreen(
        state = ContactsUiState(rows, refusalSentence, btcUnit, model.nowSeconds()),
        renameError = renameError,
        onRename = model::rename,
        onOpenPayment = onOpenPayment,
    )
}

/**
 * Shows the contact list, or the detail of the selected contact. The selection
 * is kept by code and survives recreation; if that code is no longer among the
 * rows, the list is shown.
 */
@Composable
fun ContactsScreen(
    state: ContactsUiState,
    renameError: String? = null,
    onRename: (String, String) -> Unit = { _, _ -> },
    onOpenPayment: (Payment) -> Unit = {},
) {
    // Holds the code rather than the row, so rows rebuilt from new flow values still match.
    // rememberSaveable keeps the code across configuration change and recreation.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // If the code is gone, row is null and the list shows. selectedId stays set, though, so the
    // detail returns if a row with that code reappears.
    val row = state.rows.firstOrNull { it.counterpartyId == selectedId }
    if (row != null) {
        ContactDetail(row, state, renameError, onRename, onOpenPayment) { selectedId = null }
    } else {
        ContactList(state) { selectedId = it.counterpartyId }
    }
}

/** The list of contacts; tapping a row selects it. */
@Composable
private fun ContactList(state: ContactsUiState, onSelect: (ContactRow) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Item order is header, optional refusal, optional empty note, the rows, then the tail.
        item { ContactsHeaderNote() }

        // Shown once for the whole list rather than on every row.
        state.refusalSentence?.let { refusal ->
            item { Text(refusal, color = ErrorRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 12.dp)) }
        }

        // With no rows and a refusal present, only the refusal sentence is shown, not the empty
        // note.
        if (state.rows.isEmpty() && state.refusalSentence == null) {
            item { ContactsEmptyNote() }
        }

        // LazyColumn needs unique keys, so two rows with the same counterpartyId would throw.
        items(state.rows, key = { it.counterpartyId }) { row -> ContactRowItem(row, onSelect) }

        item { ContactsListTail() }
    }
}

/** Detail of one contact: its name controls, its code, and the payments made to it. */
@Composable
private fun ContactDetail(
    row: ContactRow,
    state: ContactsUiState,
    renameError: String?,
    onRename: (String, String) -> Unit,
    onOpenPayment: (Payment) -> Unit,
    onBack: () -> Unit,
) {
    // Not keyed. It resets when Back is used, because that removes ContactDetail from composition,
    // but cancel does not reset draftName.
    var editing by remember { mutableStateOf(false) }
    // Remembered per code, so opening a second contact does not carry the
    // first one's half-typed name into it.
    var draftName by remember(row.counterpartyId) { mutableStateOf(if (row.named) row.title else "") }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { BackLabel() } }

        item { Text(row.title, style = MaterialTheme.typography.titleLarge) }

        // A button until tapped, then a name field with save and cancel.
        item {
            if (editing) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        draftName,
                        { draftName = it },
                        placeholder = { ContactNameLabel() },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sends the draft as typed, with no trimming or empty check here. Editing
                        // closes at once, before any renameError can arrive.
                        Button(onClick = { onRename(row.counterpartyId, draftName); editing = false }) { SaveLabel() }
                        TextButton(onClick = { editing = false }) { CancelLabel() }
                    }
                }
            } else {
                TextButton(onClick = { editing = true }) {
                    // named chooses between renaming an existing name and giving a first one.
                    Text(if (row.named) "Rename…" else "Name this connection…")
                }
            }
        }

        // A single value from the model, not tied to counterpartyId, so it shows on whichever
        // contact is open.
        renameError?.let { error ->
            item { Text(error, color = ErrorRed, style = MaterialTheme.typography.bodySmall) }
        }

        // The code these payments went to, copyable, with a sentence on what it means.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "The code these payments went to",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The shown text is pinnedCodeDisplay's form of the code, while the clipboard gets
                // the raw counterpartyId.
                CopyableCode(pinnedCodeDisplay(row.counterpartyId), row.counterpartyId)
                // An unnamed contact is referred to as "them" rather than by its title.
                Text(
                    pinnedCodeSentence(if (row.named) row.title else "them"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        item { ContactPaymentsHeader() }

        // Keyed by each payment's key, so duplicate keys within one contact would throw.
        items(row.payments, key = { it.key }) { payment ->
            PaymentRow(payment, state, onOpenPayment = onOpenPayment)
        }

        item { ContactsDetailTail() }
    }
}

/** One connection in the list: its title over its subtitle; tapping it selects the row. */
@Composable
private fun ContactRowItem(row: ContactRow, onSelect: (ContactRow) -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clickable(onClick = remember(onSelect, row) { ContactListRowClick(onSelect, row) })
            .padding(vertical = 8.dp),
    ) {
        Text(row.title, style = MaterialTheme.typography.bodyMedium)
        Text(row.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Each wrapper passes its receiver scope on to ComposableSingletonsContactsScreen.
 * ContactNameLabel takes none because the text field's placeholder slot has no receiver.
 */
@Composable private fun LazyItemScope.ContactsHeaderNote() = ComposableSingletonsContactsScreen.connectionsTitle(this)
@Composable private fun LazyItemScope.ContactsEmptyNote() = ComposableSingletonsContactsScreen.emptyNote(this)
@Composable private fun LazyItemScope.ContactsListTail() = ComposableSingletonsContactsScreen.connectionsExplainer(this)
@Composable private fun RowScope.BackLabel() = ComposableSingletonsContactsScreen.backLabel(this)
@Composable private fun ContactNameLabel() = ComposableSingletonsContactsScreen.nicknamePrompt()
@Composable private fun RowScope.SaveLabel() = ComposableSingletonsContactsScreen.saveLabel(this)
@Composable private fun RowScope.CancelLabel() = ComposableSingletonsContactsScreen.cancelLabel(this)
@Composable private fun LazyItemScope.ContactPaymentsHeader() = ComposableSingletonsContactsScreen.paymentsHeader(this)
@Composable private fun LazyItemScope.ContactsDetailTail() = ComposableSingletonsContactsScreen.bottomSpacer(this)
