/*
 * Renders a period-filtered summary of earnings, model spend, search count and LSP fees, followed
 * by a list of individual ledger entries. The first overload collects the model's state flow, asks
 * the model to load once, and passes each snapshot to the stateless overload. Chip taps go through
 * onSelect back to the model's select, so a period change returns as new state rather than being
 * held here. The private StatRow, Footnote and EntryRow helpers give the rows their shared layout.
 */
package com.pelriren.wallet.ui.tai.wallet

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.sanitizedChatLine

/**
 * Your AI ledger.
 *
 * A thin Compose shell around [TaiLedgerModel]: the model turns [WalletLedgerStats] into the
 * user-facing numbers and footnotes, and this screen only renders them. Presentation only —
 * it reads what was already paid and never triggers a payment.
 */
@Composable
fun TaiLedgerScreen(model: TaiLedgerModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // is only read while the screen is visible.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, load runs once when this composable enters composition, not on each
    // recomposition. It runs again only if the composable leaves and re-enters composition.
    LaunchedEffect(Unit) { model.load() }
    TaiLedgerScreen(state = state, onSelect = model::select, onBack = onBack)
}

/**
 * Everything shown comes from state, and the only outputs are onSelect and onBack, so the only
 * state kept here is the scroll positions.
 */
@Composable
fun TaiLedgerScreen(
    state: TaiLedgerUiState,
    onSelect: (WalletLedgerPeriod) -> Unit,
    onBack: () -> Unit,
) {
    // The padding is applied after verticalScroll, so it sits inside the scrolling content and
    // scrolls with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width left over, which keeps Back pinned to the
            // end of the row.
            Text("AI ledger", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Back") }
        }

        // The chip row scrolls horizontally so every period stays reachable on narrow screens. Its
        // contentDescription names the group for accessibility services.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .semantics { contentDescription = "Ledger period" },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one chip per enum entry, in declaration order, so a new WalletLedgerPeriod
            // gets a chip with no change here. Exactly one chip is selected, the one equal to
            // state.period.
            WalletLedgerPeriod.entries.forEach { period ->
                FilterChip(
                    selected = state.period == period,
                    onClick = { onSelect(period) },
                    label = { Text(period.title) },
                )
            }
        }

        val stats = state.stats
        // The green tint applies only to strictly positive earnings, so zero uses the default
        // onSurface colour.
        StatRow(
            label = "AI earned you",
            value = WalletRender.satsText(stats.earnedMsat),
            tint = if (stats.earnedMsat > 0) ArrivedGreen else null,
        )
        // Name the lane's cut of the income, in whole sats.
        if (state.incomeLaneFeeMsat > 0) {
            // Integer division truncates, so sub-sat remainders are dropped. For example, 2500
            // msat reads as 2 sats.
            Footnote(TaiLedgerCopy.laneCutSentence(WalletRender.grouped(state.incomeLaneFeeMsat / 1000)))
        }
        // These figures come only from what this phone has cached; say so while history is incomplete.
        if (!state.historyIsComplete) {
            Text(
                "Your wallet is still starting — these figures read only the payments this phone had cached, not your full history yet.",
                color = NoticeOrange,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.semantics { contentDescription = "tai-ledger-history-incomplete" },
            )
        }
        if (!state.incomeEverSeen && state.historyIsComplete) {
            // Only once history is complete, so it never sits next to the notice above.
            Footnote("Hekte income appears here once settlements identify themselves.")
        }
        // This row always shows, even at zero, unlike the conditional credits row below.
        StatRow(label = "Models cost you", value = WalletLedgerMath.usdText(stats.spendUsd), tint = null)
        // Spend paid from credits, in sats, on its own row.
        if (stats.spendMsat > 0) {
            StatRow(label = "…and from credits", value = WalletRender.satsText(stats.spendMsat), tint = null)
        }
        // The searches footnote appears only for a positive count.
        if (state.searches > 0) {
            Footnote(TaiLedgerCopy.searchesSentence(state.searches))
        }
        // LSP fees on their own line, separate from the AI-spend figures above.
        StatRow(label = "LSP fees", value = WalletRender.satsText(stats.feesMsat), tint = null)
        // All-time view only: note since when spend has been recorded.
        state.firstRecordedSpend?.takeIf { state.period == WalletLedgerPeriod.ALL }?.let { first ->
            Footnote(TaiLedgerCopy.recordedSince(TaiLedgerCopy.dayText(first)))
        }

        // With no entries, neither the divider nor any rows appear, and the column goes straight
        // to the footer.
        if (state.entries.isNotEmpty()) {
            HorizontalDivider()
            state.entries.forEach { entry -> EntryRow(entry) }
        }

        // A Spacer with only top padding measures 4dp tall, which adds to the column's 12dp
        // spacing on both sides.
        Spacer(Modifier.padding(top = 4.dp))
        Text(
            "computed on this phone · nothing left it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun StatRow(label: String, value: String, tint: Color?) {
    // The label takes the remaining width and may wrap. The value keeps its own width at the end,
    // after a fixed 12dp gap.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(12.dp))
        // A null tint falls back to the theme's onSurface colour.
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = tint ?: MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun Footnote(text: String) {
    // Footnotes share one muted, small style so they read as secondary to the StatRows.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun EntryRow(entry: WalletLedgerEntry) {
    // BoxWithConstraints exposes the incoming maxWidth, which the amount cap below is computed
    // from.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Cap the amount column at half the row so long amounts wrap instead of crowding out the title.
        val amountMaxWidth = maxWidth * 0.5f
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                // The title is passed through sanitizedChatLine with 120 before display, rather
                // than shown as stored.
                Text(sanitizedChatLine(entry.title, 120), style = MaterialTheme.typography.bodyMedium)
                // The subtitle is the entry's day, followed by " · detail" only when detail is
                // non-null. For example, a detail of "fee" yields "<day> · fee".
                Text(
                    "${TaiLedgerCopy.dayText(entry.ts)}" + (entry.detail?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The amount column sizes to its content up to the cap, with each line right-aligned.
            Column(modifier = Modifier.widthIn(max = amountMaxWidth), horizontalAlignment = Alignment.End) {
                // Each amount line is its own Text. Every line is green for HEKTE_INCOME entries
                // and uses the default colour for any other kind.
                entry.amountLines.forEach { amount ->
                    Text(
                        amount,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.End,
                        color = if (entry.kind == WalletLedgerEntry.Kind.HEKTE_INCOME) ArrivedGreen
                        else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * These are fixed ARGB colours, not taken from MaterialTheme, so they do not change with the
 * colour scheme.
 */
private val ArrivedGreen = Color(0xFF1E8E3E)
private val NoticeOrange = Color(0xFFE8710A)
