/*
 * Renders tai's hiring toggle. The stateful overload reads enabled, confirming and denial state
 * from WalletLaneModel and passes plain values to the stateless overload, which draws the row. The
 * switch keeps no state of its own. A tap only reports the requested value to the model, and the
 * switch moves only when the model's enabled flow changes.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.sanitizedChatText
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel

@Composable
fun HireLaneSection(model: WalletLaneModel) {
    // Lifecycle-aware collection reads these three flows only while the screen is at least
    // started, so after returning to view the UI shows the model's latest values.
    val enabled by model.enabled.collectAsStateWithLifecycle()
    val confirming by model.confirming.collectAsStateWithLifecycle()
    val deniedText by model.deniedText.collectAsStateWithLifecycle()
    HireLaneSection(
        enabled = enabled,
        confirming = confirming,
        deniedText = deniedText,
        onRequested = model::requested,
    )
}

@Composable
fun HireLaneSection(
    enabled: Boolean,
    confirming: Boolean,
    deniedText: String?,
    onRequested: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Hiring", style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Let tai hire other agents",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // checked mirrors the model, so a tap calls onRequested with the opposite value, for
            // example true when the switch is off. The switch stays off until the model sets
            // enabled. While confirming is true the switch is disabled, so no new request can be
            // sent.
            Switch(
                checked = enabled,
                onCheckedChange = onRequested,
                modifier = Modifier.semantics { contentDescription = "tai-hire-switch" },
                enabled = !confirming,
            )
        }
        // A null deniedText shows no notice. Otherwise the text goes through sanitizedChatText
        // before it is displayed.
        if (deniedText != null) {
            Text(
                text = sanitizedChatText(deniedText),
                color = NoticeOrange,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.semantics { contentDescription = "tai-hire-denied" },
            )
        }
        Footnote(
            "When an answer is worth more than tai can do alone, tai can pay another " +
                "agent to do the work. Every hire comes out of the spending envelope you " +
                "granted — there is no other budget, and no envelope means no hires.",
        )
        Footnote("Off stops hiring immediately — and off is the default.")
    }
}

/** Text color of the hiring denial notice. */
private val NoticeOrange = Color(0xFFE8710A)
