/*
 * Renders one envelope history entry as a row: a title, then a metadata line with the time, the
 * remaining balance and, for draws that carry a debit, a debit tag. Draw and refund rows also get
 * a signed amount on the right. envelopeTimeText formats the epoch-second timestamp shown in that
 * metadata line.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelriren.money.sanitizedChatText
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Used only for the amount on refund rows.
 */
private val ArrivedGreen = Color(0xFF1E8E3E)

@Composable
private fun HistoryRow(row: EnvelopeSealRow) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            // The row title goes through sanitizedChatText before display.
            Text(sanitizedChatText(EnvelopeStrings.rowTitle(row)), style = MaterialTheme.typography.bodyMedium)
            val debit = row.debit
            // The debit tag is appended only when the row is a DRAW and a debit is present, for
            // example "time · 12 sats left · tag".
            val meta = envelopeTimeText(row.ts) + " · " + EnvelopeRender.sats(row.remainingMsat) + " sats left" +
                (if (debit != null && row.kind == EnvelopeSealRow.Kind.DRAW) " · " + EnvelopeStrings.debitTag(debit) else "")
            Text(
                meta,
                modifier = Modifier.semantics {
                    // The debit's wire value is added to the description whenever a debit exists,
                    // whatever the row kind, so each debit kind gets its own description.
                    contentDescription = if (debit == null) "tai-envelope-history-row" else "tai-envelope-history-row-${debit.wire}"
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Draws show a leading minus and refunds a plus in ArrivedGreen. Other kinds show no
        // amount.
        if (row.kind == EnvelopeSealRow.Kind.DRAW || row.kind == EnvelopeSealRow.Kind.REFUND) {
            Spacer(Modifier.width(12.dp))
            Text(
                (if (row.kind == EnvelopeSealRow.Kind.DRAW) "−" else "+") + EnvelopeRender.sats(row.amountMsat) + " sats",
                style = MaterialTheme.typography.bodyMedium,
                color = if (row.kind == EnvelopeSealRow.Kind.REFUND) ArrivedGreen else
                    MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.End
            )
        }
    }
}

/** Local date-time for envelope row metadata; "—" when the timestamp can't be formatted. */
fun envelopeTimeText(ts: Long, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
    try {
        // Negative timestamps are clamped to the epoch. Values beyond Instant's supported range
        // make ofEpochSecond throw DateTimeException, which returns "—".
        java.time.format.DateTimeFormatter.ofLocalizedDateTime(
            java.time.format.FormatStyle.MEDIUM,
            java.time.format.FormatStyle.SHORT,
        ).withLocale(locale).format(
            Instant.ofEpochSecond(ts.coerceIn(0L, 4_000_000_000_000_000_000L)).atZone(zone)
        )
    } catch (_: java.time.DateTimeException) {
        "—"
    }
