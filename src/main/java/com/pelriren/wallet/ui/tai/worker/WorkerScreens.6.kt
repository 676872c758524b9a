/*
 * Composables for the tai worker screens. The identity row builds its caption through
 * WorkerIdentityCaption and cleans it before display. It colours the caption by whether any
 * refusal is present, and may add a tappable fingerprint that copies the full pubkey. The envelope
 * screen collects five flows from EnvelopeModel, starts its load once, and hands plain values and
 * callbacks to a stateless overload of the same name.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.ltrIsolate
import com.pelriren.money.sanitizedChatText

/**
 * Fully opaque colour, used only for the caption when either refusal is present.
 */
private val NoticeOrange = Color(0xFFE8710A)

/**
 * Compact identity caption for a worker. The caption is greyed when neither a
 * refusal sentence nor a book refusal is given, and shown in orange otherwise.
 * When a pubkey was delivered and there is no book refusal, its fingerprint is
 * shown below; tapping it copies the full pubkey to the clipboard.
 */
@Composable
internal fun WorkerIdentityRow(
    deliveredPubkey: String?,
    refusalSentence: String?,
    /** A book entry's refusal sentence; when set, the fingerprint is not shown. */
    bookRefusal: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Clean and bound the caption before it reaches the UI.
        val caption = WorkerIdentityCaption.text(deliveredPubkey, refusalSentence, bookRefusal)
            .sanitizedChatText()
        // The colour depends only on the two refusal inputs, not on the pubkey; for example, a
        // refusalSentence with a null pubkey still gives an orange caption.
        val captionColor = when {
            refusalSentence == null && bookRefusal == null -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> NoticeOrange
        }
        Text(
            text = caption,
            color = captionColor,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.semantics { contentDescription = "tai-worker-identity" },
        )
        // Both checks are needed: a book refusal hides the fingerprint even when a pubkey was
        // delivered, and a null pubkey leaves only the caption.
        if (deliveredPubkey != null && bookRefusal == null) {
            // The clipboard is looked up only when the fingerprint is composed; the click lambda
            // captures it together with deliveredPubkey, which the check above proves non-null.
            val clipboardManager = LocalClipboardManager.current
            // The fingerprint is LRM-isolated so the hex does not reorder
            // inside an RTL layout.
            Text(
                text = WorkerIdentityCaption.fingerprint(deliveredPubkey).ltrIsolate(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                // TextDirection.Ltr in addition to the LRM characters, to keep
                // the hex glyph order fixed.
                style = MaterialTheme.typography.labelSmall.copy(
                    fontFamily = FontFamily.Monospace,
                    textDirection = TextDirection.Ltr,
                ),
                modifier = Modifier
                    .clickable(
                        onClickLabel = "Copy tai's worker identity",
                    ) {
                        // Copies the full pubkey, not the caption above.
                        clipboardManager.setText(AnnotatedString(deliveredPubkey))
                    }
                    .semantics {
                        // This description differs from the caption's, so the two texts can be
                        // told apart in the semantics tree.
                        contentDescription = "tai-worker-identity-fingerprint"
                    },
            )
        }
    }
}

/**
 * Envelope screen backed by [model]: collects its state, loads it once, and
 * forwards create and revoke actions to it.
 */
@Composable
fun TaiEnvelopeScreen(model: EnvelopeModel, onBack: () -> Unit) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED and each new value triggers recomposition.
    val grant by model.grant.collectAsStateWithLifecycle()
    val remainingMsat by model.remainingMsat.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val confirming by model.confirming.collectAsStateWithLifecycle()
    // The model's noteText flow is held locally as noteDrafts and passed on as noteText.
    val noteDrafts by model.noteText.collectAsStateWithLifecycle()
    // Keyed on Unit, so load runs when the screen enters composition and not on recomposition; it
    // runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { model.load() }

    // onCreate forwards amount, period and purpose to submit in that order, and revoke is passed
    // as a bound reference.
    TaiEnvelopeScreen(
        grant = grant,
        remainingMsat = remainingMsat,
        history = history,
        confirming = confirming,
        noteText = noteDrafts,
        onCreate = { amount, period, purpose -> model.submit(amount, period, purpose) },
        onRevoke = model::revoke,
        onBack = onBack,
    )
}
