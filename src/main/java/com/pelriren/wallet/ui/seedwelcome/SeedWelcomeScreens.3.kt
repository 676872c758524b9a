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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelriren.money.midTruncated
import com.pelriren.money.satsFormatted
import com.pelriren.wallet.engine.SeedPath
import java.util.Locale

/** "settled" accent green. */
private val SettledGreen = Color(0xFF1E8E3E)

/** Lists each seed path with its balance — or "nothing on this path" for one without
 *  transactions — plus its activity and a sample address with a copy button. */
@Composable
fun SeedPathsList(
    paths: List<SeedPath>,
    locale: Locale = Locale.getDefault(),
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An empty list renders an empty column with no message.
        for (path in paths) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(10.dp),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label turns semi-bold under the same txCount test that picks the
                        // balance, so exactly the rows showing an amount are bold.
                        Text(
                            text = seedPathKind(path),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = if (path.txCount > 0) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                        // The weighted spacer takes the leftover row width and pushes the balance
                        // or placeholder to the right edge.
                        Spacer(Modifier.weight(1f))
                        // The balance appears only when txCount is above zero. A path with none
                        // gets the placeholder, so its balanceSats is never shown, even as zero.
                        if (path.txCount > 0) {
                            Text(
                                text = satsFormatted(path.balanceSats, locale) + " sats",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            )
                        } else {
                            Text(
                                text = "nothing on this path",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Same gate as the balance, so the activity line never reads "0 transactions".
                    if (path.txCount > 0) {
                        Text(
                            text = "${path.txCount} transactions · ${path.addressesUsed} addresses used",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The own-path note needs both own and a positive txCount, so an own path
                        // without transactions gets no note.
                        if (path.own) {
                            Text(
                                text = "This is the path Quillet itself uses — these sats are already yours here; they appear with the first sync.",
                                style = MaterialTheme.typography.labelSmall,
                                color = SettledGreen,
                            )
                        }
                    }
                    // Shown mid-truncated; the full address is what gets copied.
                    CopyableFingerprint(path.sampleAddress.midTruncated(), path.sampleAddress)
                }
            }
        }
    }
}
