/*
 * Renders one payment's receipt from a model's state flows and sends note and removal actions back
 * to that model. The stateful overload collects the flows, calls the model's start once, keeps a
 * clock value and rebuilds a PaymentDetailDisplay on every recomposition before handing it to the
 * stateless overload. The stateless overload switches between the receipt and the note editor with
 * a local flag. The receipt only reads the display snapshot and the error strings, and it reports
 * taps through callbacks. The confirm switch and the editor's text field are the only other local
 * state.
 */
package com.pelriren.wallet.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.ui.coin.CoinMedallion
import com.pelriren.wallet.ui.coin.denominationFor
import com.pelriren.wallet.ui.contacts.CopyableCode
import kotlinx.coroutines.delay

/**
 * The payment detail / receipt screen: collects the [PaymentDetailModel]'s flows, builds one
 * [PaymentDetailDisplay] snapshot from them and renders it. The clock is re-read every 30 s
 * so relative times in the display advance.
 */
@Composable
fun PaymentDetailScreen(
    model: PaymentDetailModel,
    btcUnit: Boolean,
    fiatCurrency: String,
) {
    // Each collected value is a Compose state, so a new emission from any of these ten flows
    // recomposes this function and rebuilds the display below; collection pauses while the
    // lifecycle is below STARTED.
    val payment by model.payment.collectAsStateWithLifecycle()
    val tipHeight by model.tipHeight.collectAsStateWithLifecycle()
    val fiatRates by model.fiatRates.collectAsStateWithLifecycle()
    val localNote by model.localNote.collectAsStateWithLifecycle()
    val counterpartyId by model.counterpartyId.collectAsStateWithLifecycle()
    val counterpartyName by model.counterpartyName.collectAsStateWithLifecycle()
    val connectionNames by model.connectionNames.collectAsStateWithLifecycle()
    val sidecarRefusal by model.sidecarRefusal.collectAsStateWithLifecycle()
    val removeError by model.removeError.collectAsStateWithLifecycle()
    val removing by model.removing.collectAsStateWithLifecycle()

    // Keyed on Unit, so start runs once each time this screen enters composition, not on
    // recomposition; leaving and re-entering the screen calls it again.
    LaunchedEffect(Unit) { model.start() }

    // Re-read the clock every 30 s (restarting on every payment change) so the
    // relative times in the display advance.
    val ticks = remember { mutableLongStateOf(model.nowSeconds()) }
    // Keying on payment cancels and relaunches this loop whenever the payment changes, so the
    // first pass refreshes the clock at once instead of up to 30 s later; otherwise the loop ends
    // only when the screen leaves composition and the suspended delay is cancelled.
    LaunchedEffect(payment) {
        while (true) {
            ticks.longValue = model.nowSeconds()
            delay(30_000L)
        }
    }

    // Not remembered: the snapshot is rebuilt on every recomposition, whether a flow emitted or
    // the tick changed, so it always reflects the latest values read above.
    val display = paymentDetailDisplay(
        p = payment,
        localNote = localNote,
        counterpartyId = counterpartyId,
        counterpartyName = counterpartyName,
        btcUnit = btcUnit,
        tipHeight = tipHeight,
        nowEpochSeconds = ticks.longValue,
        locale = model.locale,
        zone = model.zone,
        rates = fiatRates,
        fiatCode = model.fiatCode(fiatCurrency),
    )
    // Resolves to the stateless overload because display and the callbacks are passed by name; the
    // note callbacks are model references, so saving and removing go straight to the model.
    PaymentDetailScreen(
        display = display,
        noteText = localNote ?: "",
        connectionNames = connectionNames,
        sidecarRefusal = sidecarRefusal,
        removeError = removeError,
        removing = removing,
        onSaveNote = model::saveNote,
        onRemoveNote = model::removeNote,
        onRemovePayment = model::removePayment,
    )
}

/** The screen body over one display snapshot: the receipt, or the note editor while editing. */
@Composable
fun PaymentDetailScreen(
    display: PaymentDetailDisplay,
    noteText: String = "",
    connectionNames: List<String> = emptyList(),
    sidecarRefusal: String? = null,
    removeError: String? = null,
    removing: Boolean = false,
    onSaveNote: (String) -> Unit = {},
    onRemoveNote: () -> Unit = {},
    onRemovePayment: () -> Unit = {},
) {
    // Held with remember, not rememberSaveable, so it resets to false and shows the receipt again
    // whenever this composition is recreated.
    var editingNote by remember { mutableStateOf(false) }

    // Save and remove first call the outer callback and then clear the flag, returning to the
    // receipt; cancel only clears the flag, so nothing reaches the model.
    if (editingNote) {
        // ── The "about this payment" note editor (local only) ───────────────────────────
        NoteEditor(
            initial = noteText,
            hasNote = display.hasNote,
            connectionNames = connectionNames,
            onSave = { text ->
                onSaveNote(text)
                editingNote = false
            },
            onRemove = {
                onRemoveNote()
                editingNote = false
            },
            onCancel = { editingNote = false },
        )
    } else {
        // The receipt's note button only flips the local flag; all note writes happen from the
        // editor branch.
        Receipt(
            display = display,
            sidecarRefusal = sidecarRefusal,
            removeError = removeError,
            removing = removing,
            onEditNote = { editingNote = true },
            onRemovePayment = onRemovePayment,
        )
    }
}

/**
 * Lays out one display snapshot top to bottom; apart from the arrow and the row list, each section
 * appears only when its field in the display is non-null or its flag is set.
 */
@Composable
private fun Receipt(
    display: PaymentDetailDisplay,
    sidecarRefusal: String?,
    removeError: String?,
    removing: Boolean,
    onEditNote: () -> Unit,
    onRemovePayment: () -> Unit,
) {
    // Padding is applied inside the scroll, so the side margins scroll with the content; the 24 dp
    // gaps fall only between children, not before the first or after the last.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty spacer padded by 8 dp is 8 dp tall; with the 24 dp gap after it, the arrow sits
        // 32 dp below the top.
        Spacer(Modifier.padding(top = 8.dp))
        // — The headline: direction (arrow) · state · amount.
        Text(
            text = if (display.inbound) "↓" else "↑",
            color = if (display.inbound) ArrivedGreen else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.displaySmall,
        )
        // Groups the headline, fiat line and medallion with 6 dp gaps so they read as one block
        // within the outer 24 dp spacing.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Without a headline this block shows only what follows; green is used only when
            // headlineGood is set, not merely because the payment is inbound.
            display.headline?.let {
                Text(
                    text = it,
                    color = if (display.headlineGood) ArrivedGreen
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The market value in the chosen fiat currency.
            display.fiatLine?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The coin mark for the amount's denomination.
            display.amountSats?.let {
                // Shown only when the snapshot carries an amount in sats, which also picks the
                // medallion's denomination.
                CoinMedallion(denominationFor(it))
            }
        }

        // — The receipt lines: labels left, values right; then the note affordance.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows render in the order the snapshot lists them; this screen neither sorts nor
            // filters them.
            display.rows.forEach { DetailRowLine(it) }
            if (sidecarRefusal == null) {
                // — A sidecar refusal suppresses this affordance: a tap that sets nothing
                //   isn't one.
                TextButton(onClick = onEditNote) {
                    Text(
                        if (display.hasNote) "Edit note…" else "Add a note…",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // The refusal string from the model is shown verbatim in the note button's place,
                // so the editor cannot be opened while it is set.
                Text(
                    text = sidecarRefusal,
                    color = ErrorRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // — The long identifiers — collapsed behind a copy affordance, never a wall of hex.
        display.identifiers.forEach { ident ->
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    ident.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The visible form and the copied value are passed separately, so what is shown
                // can differ from what goes to the clipboard.
                CopyableCode(display = ident.display, copy = ident.copy)
            }
        }

        // — An inbound Lightning payment never names its sender.
        if (display.senderPrivacyLine) {
            Text(
                text = "Lightning protects sender privacy — payments don't carry " +
                    "the sender's identity. Named senders arrive with pay-by-name.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // — A failed payment can be forgotten locally, behind a confirming switch.
        if (display.removeOffered) {
            // Declared inside the removeOffered branch, so the switch state lives only while
            // removal is offered; it starts unchecked each time the branch re-enters composition.
            var confirmRemove by remember { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "I want to forget this payment.",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(8.dp))
                    Switch(
                        checked = confirmRemove,
                        onCheckedChange = { confirmRemove = it },
                    )
                }
                // Needs both the switch on and no removal in flight, so a second tap during a
                // pending removal does nothing; the switch stays on after a failure, so a retry
                // needs only this button.
                Button(
                    onClick = onRemovePayment,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = confirmRemove && !removing,
                    colors = ButtonDefaults.buttonColors(containerColor = ErrorRed),
                ) {
                    Text(if (removing) "Forgetting…" else "Forget this failed payment")
                }
                // The model's error appears under the button while it is non-null; this screen
                // never clears it itself.
                removeError?.let {
                    Text(it, color = ErrorRed, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    text = "Forgetting clears this failed record on this phone so the same " +
                        "request can be paid again. No money moved, and none moves now — only a " +
                        "failed payment can be forgotten.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // — The footnote explaining the fee kept by the channel service.
        if (display.laneFeeFootnote) {
            // Full width so the text starts at the left margin even though the outer column
            // centres its children.
            Text(
                text = "* kept by the channel service for stretching your lane to fit this payment",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Together with the 24 dp gap before it, this leaves 48 dp below the last visible section.
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

@Composable
private fun DetailRowLine(row: DetailRow) {
    // Used as an expression, this when must cover every tone, so a new DetailTone value fails to
    // compile until it gets a colour here.
    val valueColor = when (row.tone) {
        DetailTone.Good -> ArrivedGreen
        DetailTone.Error -> ErrorRed
        DetailTone.Neutral -> MaterialTheme.colorScheme.onSurface
    }
    val labelStyle = MaterialTheme.typography.bodyMedium
    val valueStyle = MaterialTheme.typography.bodyMedium
    // A long value wraps BELOW its label; short ones line up right.
    if (row.value.length > 40) {
        // The threshold counts characters, not measured width: a 41-character value stacks under
        // its label, while a 40-character one stays on the label's line.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(row.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle)
            Text(row.value, color = valueColor, style = valueStyle)
        }
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(row.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle)
            // The weighted spacer takes whatever width is left after the label and value are
            // measured, pushing the value to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = row.value,
                color = valueColor,
                textAlign = TextAlign.End,
                style = valueStyle,
            )
        }
    }
}

/**
 * The "about this payment" note editor; the note stays on this phone. Connection names
 * can be picked to fill the note.
 */
@Composable
private fun NoteEditor(
    initial: String,
    hasNote: Boolean,
    connectionNames: List<String>,
    onSave: (String) -> Unit,
    onRemove: () -> Unit,
    onCancel: () -> Unit,
) {
    // Read only when the editor first composes; since the editor leaves composition on save,
    // remove or cancel, each opening starts again from the current saved note.
    var text by remember { mutableStateOf(initial) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Your note", style = MaterialTheme.typography.titleLarge)
        // Single-line, so the note cannot contain line breaks typed in this field.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            placeholder = { Text("rent September") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The whole connections section, heading included, is skipped when there are no names.
        if (connectionNames.isNotEmpty()) {
            Text("Your connections", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            // Pick a connection to name it — fills your local note, nothing else.
            connectionNames.forEach { n ->
                TextButton(onClick = { text = n }) { Text(n) }
            }
        }
        // The text goes to onSave untrimmed; for example, three spaces over an existing note
        // enable Done and are saved as they are, while an empty field with no existing note leaves
        // Done disabled.
        Button(
            onClick = { onSave(text) },
            modifier = Modifier.fillMaxWidth(),
            // A blank note can only be saved over an existing one.
            enabled = text.isNotBlank() || hasNote,
        ) { Text("Done") }
        // Offered only when a note already exists, since there is nothing to remove otherwise.
        if (hasNote) TextButton(onClick = onRemove) { Text("Remove note") }
        TextButton(onClick = onCancel) { Text("Cancel") }
        Text("Your note about this payment — the network never says who sent what, and this never leaves your phone.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** The receipt's green for arrived payments and good values. */
private val ArrivedGreen = Color(0xFF1E8E3E)

/** The receipt's red for errors and a sidecar refusal. */
internal val ErrorRed = Color(0xFFB3261E)
