package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.pelriren.money.charWrappable

/** Shared footnote — small, muted, centred. */
@Composable
private fun Footnote(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Same muted, centred text as Footnote, but in the smaller labelSmall style.
 */
@Composable
private fun Caption(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Unlike the code block it is neither centred nor full width, so its placement comes from the
 * caller's layout.
 */
@Composable
private fun CopyableFingerprint(
    display: String,
    full: String,
) {
    // Read here during composition, because the click lambda is not composable and cannot read a
    // CompositionLocal itself.
    val cm = LocalClipboardManager.current
    val typo = MaterialTheme.typography.labelSmall
    // A tap copies the full value, never the shown display text.
    Text(
        text = display,
        modifier = Modifier.clickable { cm.setText(AnnotatedString(full)) }.padding(vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        // One direction for the digits whatever language the app is in.
        style =
            typo.copy(
                fontFamily = FontFamily.Monospace,
                textDirection = TextDirection.Ltr,
            ),
    )
}

// Shows the code made wrappable by [charWrappable]; a tap copies the original code.
@Composable
private fun CopyableCodeBlock(
    code: String,
    modifier: Modifier = Modifier,
) {
    val cm = LocalClipboardManager.current
    // The click copies code as passed in, so nothing charWrappable adds for wrapping reaches the
    // clipboard.
    Text(
        text = code.charWrappable(),
        modifier =
            modifier
                .fillMaxWidth()
                .clickable { cm.setText(AnnotatedString(code)) }
                .padding(vertical = 4.dp),
        textAlign = TextAlign.Center,
        // Renders left-to-right whatever language the app is in.
        style =
            MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                textDirection = TextDirection.Ltr,
            ),
    )
}
