/*
 * Compose screens for the wallet answers feature: a settings section with a consent switch, a card
 * that offers a one-off wallet answer, an expandable caption under each wallet answer, and the
 * answer text itself. The model-bound WalletLaneSection collects three flows from WalletLaneModel
 * and hands plain values to a stateless overload, which sends switch changes back through
 * model.requested. Denial notices and note text pass through sanitizedChatText or
 * sanitizedChatLine before they are shown. Apart from the caption's local expanded flag, every
 * state change goes out through caller-supplied callbacks.
 */
package com.pelriren.wallet.ui.tai.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.sanitizedChatLine
import com.pelriren.money.sanitizedChatText
import com.pelriren.wallet.ui.tai.TaiCompanionLink

/**
 * Fixed colour that does not follow the theme, used for denial notices and for captions whose kind
 * is not ANSWERED.
 */
private val NoticeOrange = Color(0xFFE8710A)

/**
 * The Wallet section of the away settings: the consent switch, its
 * effect, and the privacy copy.
 */
@Composable
fun WalletLaneSection(
    model: WalletLaneModel,
    link: TaiCompanionLink?,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // backgrounded screen stops reading the flows.
    val enabled by model.enabled.collectAsStateWithLifecycle()
    val confirming by model.confirming.collectAsStateWithLifecycle()
    // A null deniedText means no notice is shown; any non-null value shows an orange line.
    val deniedText by model.deniedText.collectAsStateWithLifecycle()
    // The handshake's contract number decides whether the companion
    // supports the lane; an unknown companion (no link) reads as "declared".
    val companionDeclaresLane = link == null || link.walletLaneContract == WalletLane.CONTRACT_VERSION
    // The switch's requested value goes to model.requested rather than being written locally, so
    // the switch moves only when the model's enabled flow changes.
    WalletLaneSection(
        enabled = enabled,
        confirming = confirming,
        deniedText = deniedText,
        companionDeclaresLane = companionDeclaresLane,
        onRequested = model::requested,
    )
}

/**
 * Stateless form that renders only from its parameters, so it can be driven without a
 * WalletLaneModel.
 */
@Composable
fun WalletLaneSection(
    enabled: Boolean,
    confirming: Boolean,
    deniedText: String?,
    companionDeclaresLane: Boolean,
    onRequested: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Text("Wallet answers", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Let tai answer from your wallet",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // onCheckedChange passes the proposed new value, for example false when the switch is
            // on. The switch is disabled while confirming, so a second request cannot start during
            // a confirmation.
            Switch(
                checked = enabled,
                onCheckedChange = onRequested,
                enabled = !confirming,
                modifier = Modifier.semantics { contentDescription = "Let tai answer from your wallet" },
            )
        }
        // The warning is false only when a link exists and its contract differs from
        // WalletLane.CONTRACT_VERSION. The switch stays usable either way.
        if (!companionDeclaresLane) {
            Text(
                "Your paired companion doesn't support wallet answers yet — update pelriren-companion on your Mac, and this switch takes effect on its own.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The denial text is shown only after it passes through sanitizedChatText.
        if (deniedText != null) {
            Text(
                sanitizedChatText(deniedText),
                style = MaterialTheme.typography.bodySmall,
                color = NoticeOrange,
            )
        }
        Text(
            "Numbers are computed on this phone. The model sees the shape of your question — categories, periods, kinds — never amounts, balances, names, or notes from your ledger.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Your typed words still travel as-is: type a name or a number yourself and the model reads it. This switch protects your ledger, not your phrasing.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Off stops wallet answers immediately — the next message carries no wallet access.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The card offering wallet answers: the frank line, any denial notice,
 * and the enable / "not now" buttons, both disabled while confirming.
 */
@Composable
fun WalletMomentCard(
    confirming: Boolean,
    deniedText: String?,
    onEnable: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Modifier order sets the layout. Padding placed before background leaves a 16 dp side margin
    // and a 6 dp bottom margin outside the tinted shape. The 12 dp padding placed after background
    // insets the content inside it.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 6.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                RoundedCornerShape(14.dp),
            )
            .padding(12.dp)
            // The card announces itself as one capability to screen readers.
            .semantics { contentDescription = "tai can answer this from your wallet" },
    ) {
        Text(
            "tai can answer this from your wallet. Numbers are computed on this phone — the model never sees amounts.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (deniedText != null) {
            Text(
                sanitizedChatText(deniedText),
                style = MaterialTheme.typography.labelSmall,
                color = NoticeOrange,
            )
        }
        // Both buttons share the confirming flag, so neither can fire while a confirmation is
        // pending.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = onEnable, enabled = !confirming) { Text("Answer once") }
            OutlinedButton(onClick = onNotNow, enabled = !confirming) { Text("Not now") }
        }
    }
}

/**
 * The inline caption under a wallet answer: the note's summary, which
 * expands on tap to show the plan text that was asked of the wallet.
 * Expansion state resets when the plan changes.
 */
@Composable
fun WalletCaptionRow(note: WalletNote, initiallyExpanded: Boolean = false) {
    // The state is keyed on planJson. A note with a new plan starts again from initiallyExpanded,
    // while recompositions with the same plan keep the user's toggle.
    var expanded by remember(note.planJson) { mutableStateOf(initiallyExpanded) }
    Column {
        // The summary goes through sanitizedChatLine with 200 as its limit argument. The "  ›"
        // hint is added only while the caption is collapsed, so a collapsed caption reads like
        // "summary  ›" and the hint disappears once expanded.
        Text(
            text = sanitizedChatLine(note.summary, 200) + if (expanded) "" else "  ›",
            style = MaterialTheme.typography.labelSmall,
            color = if (note.kind == WalletNote.Kind.ANSWERED) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                NoticeOrange
            },
            softWrap = true,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .padding(top = 2.dp)
                .clickable(
                    role = Role.Button,
                    onClickLabel = "What was asked of your wallet",
                    onClick = { expanded = !expanded },
                ),
        )
        // Both lines below appear only while expanded, indented 8 dp under the summary.
        if (expanded) {
            Text(
                "what was asked of your wallet:",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                softWrap = true,
                modifier = Modifier.padding(start = 8.dp, top = 2.dp),
            )
            // The text direction is forced to left-to-right and the font is monospace, so the plan
            // text keeps its order and alignment even in a right-to-left locale.
            Text(
                sanitizedChatText(note.planJson),
                style = MaterialTheme.typography.labelSmall.copy(
                    textDirection = TextDirection.Ltr,
                ),
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                softWrap = true,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .padding(start = 8.dp, top = 2.dp),
            )
        }
    }
}

/**
 * The answer body: the rendered answer text in the body style.
 */
@Composable
fun WalletAnswerText(rendered: String, modifier: Modifier = Modifier) {
    // The rendered text is shown as given, and the caller's modifier is applied directly to it.
    Text(
        text = rendered,
        style = MaterialTheme.typography.bodyMedium,
        softWrap = true,
        modifier = modifier,
    )
}
