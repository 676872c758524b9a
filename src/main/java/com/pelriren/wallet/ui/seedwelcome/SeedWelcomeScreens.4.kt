package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelriren.wallet.engine.SeedHistoryItem
import java.util.Locale

/**
 * The one locale goes to both the date and amount formatters.
 */
@Composable
fun SeedHistoryList(
    history: List<SeedHistoryItem>,
    locale: Locale = Locale.getDefault(),
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("History, in the chain's own order",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Rows are drawn in the list's given order with no sorting here, so callers decide the
            // order. An empty list still shows the header, with no rows under it.
            for (h in history) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(seedHistoryWhen(h, locale), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Takes all spare width, pushing the delta to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    // A delta of zero takes the same stronger colour as incoming amounts; only
                    // negative deltas are dimmed.
                    Text(seedHistoryDelta(h, locale),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        color = if (h.deltaSats >= 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
