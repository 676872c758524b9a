/*
 * Builds the send screen as two composables: a stateful wrapper that reads paste text, route error
 * and plan flows from SendModel, and a stateless layout that draws the paste box, the action
 * buttons and the error line. Data moves one way: the layout reports edits and clicks through
 * callbacks, the model updates its flows, and the wrapper recomposes the layout with the new
 * values. When the model emits a plan, the wrapper passes it to onPlan and then calls consumePlan.
 * A saved flag swaps the layout for the scanner screen.
 */
package com.pelriren.wallet.ui.send

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.R
import com.pelriren.wallet.ui.scan.ScanScreen

/** How many lines the paste box can grow to before it scrolls internally. */
internal const val PASTE_BOX_MAX_LINES = 12

/**
 * Stateful entry for the graph: collects [model]'s state, hands [onPlan] a
 * [SendPlan] whenever one is produced and consumes it, and renders the camera
 * overlay when scanning. See [SendScreen] (pure) for the actual layout.
 */
@Composable
fun SendScreen(
    model: SendModel,
    onPlan: (SendPlan) -> Unit,
) {
    // Lifecycle-aware collection stops reading these flows while the screen is below STARTED.
    val pasteText by model.pasteText.collectAsStateWithLifecycle()
    val routeError by model.routeError.collectAsStateWithLifecycle()
    val plan by model.plan.collectAsStateWithLifecycle()

    // Restarts whenever plan changes; a null plan returns early, so only a non-null plan reaches
    // onPlan, and consumePlan runs after the handoff.
    LaunchedEffect(plan) {
        val p = plan ?: return@LaunchedEffect
        onPlan(p)
        model.consumePlan()
    }
    // rememberSaveable keeps the scanner open across configuration changes such as rotation.
    var showScanner by rememberSaveable { mutableStateOf(false) }

    // A scan closes the overlay, writes the raw result into the paste text and calls review at
    // once, so a scan needs no separate Review tap.
    if (showScanner) {
        ScanScreen(
            onScanned = { raw -> showScanner = false; model.onPasteChanged(raw); model.review() },
            onCancel = { showScanner = false },
        )
    } else {
        // Method references forward each callback straight to the model; only onScan stays local
        // to flip the scanner flag.
        SendScreen(
            pasteText = pasteText,
            routeError = routeError,
            onPasteChanged = model::onPasteChanged,
            onPasteUnavailable = model::pasteUnavailable,
            onClear = model::clear,
            onReview = model::review,
            onScan = { showScanner = true },
        )
    }
}

/**
 * Paste-first send screen: a paste box plus QR-scan, clipboard-paste, clear and
 * review buttons. Stateless — [SendModel] owns the state; this only renders.
 */
@Composable
fun SendScreen(
    pasteText: String,
    routeError: String?,
    onPasteChanged: (String) -> Unit = {},
    onPasteUnavailable: () -> Unit = {},
    onClear: () -> Unit = {},
    onReview: () -> Unit = {},
    onScan: () -> Unit = {},
) {
    val clipboard = LocalClipboardManager.current
    // Trimming makes whitespace-only text count as empty: "  \n" gives hasContent false, which
    // disables Review and hides Clear, even though the placeholder check below uses isEmpty and
    // stays hidden.
    val hasContent = pasteText.trim().isNotEmpty()
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.send_title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )

        // Paste box: monospace text, at least 88dp tall, growing up to
        // PASTE_BOX_MAX_LINES lines; a placeholder shows while it is empty.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn first in the same Box, so the field sits on top of it; it
            // vanishes as soon as any character, even a space, is typed.
            if (pasteText.isEmpty()) {
                Text(
                    text = stringResource(R.string.send_placeholder),
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            BasicTextField(
                value = pasteText,
                onValueChange = onPasteChanged,
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 88.dp),
                maxLines = PASTE_BOX_MAX_LINES,
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    fontFamily = FontFamily.Monospace,
                    color = LocalContentColor.current,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }

        // QR scan + paste-from-clipboard side by side; Clear only when there is content.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onScan, modifier = Modifier.weight(1f), content = ComposableSingletonsSendScreen.scanLabel)
            // Blank or missing clipboard text goes to onPasteUnavailable instead of replacing the
            // box, so an empty clipboard never wipes what was already entered.
            OutlinedButton(
                onClick = {
                    val pasted = clipboard.getText()?.text
                    if (pasted != null && pasted.isNotBlank()) onPasteChanged(pasted) else onPasteUnavailable()
                },
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsSendScreen.pasteLabel,
            )
            // Clear has no weight, so it takes its natural width and the two weighted buttons
            // split the remaining space equally.
            if (hasContent) OutlinedButton(onClick = onClear, content = ComposableSingletonsSendScreen.clearLabel)
        }

        // Review uses the same trimmed check as Clear, so it cannot be pressed with only
        // whitespace in the box.
        Button(onClick = onReview, modifier = Modifier.fillMaxWidth(), enabled = hasContent, content = ComposableSingletonsSendScreen.reviewLabel)

        // routeError is shown as given by the model, below the buttons, and only while it is
        // non-null.
        if (routeError != null) {
            Text(
                text = routeError,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
