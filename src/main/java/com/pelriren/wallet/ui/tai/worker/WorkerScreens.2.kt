/*
 * Renders the envelope status row. The row takes taps and passes them to the caller's onOpen, and
 * a private body composable fills in its text. The body branches on whether a grant exists. With a
 * grant, it shows the remaining sats, the granted amount with its period note and a USD glance
 * worked out from spent and granted millisats. It adds a notice while the grant's baseline is
 * pending. Without a grant, it says tai can't spend and prompts a tap to grant one. Both branches
 * end with an optional welcome-allowance line, chosen by whether a grant exists.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowance

// Tappable row showing the spending envelope's status, with a door glyph on the right.
@Composable
fun EnvelopeSection(
    grant: EnvelopeGrant?,
    remainingMsat: Long,
    onOpen: () -> Unit,
) {
    // The whole row is one click target. Its label and Role.Button let accessibility services
    // announce it as a single button, and the test tag lets UI tests find it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Envelope", role = Role.Button, onClick = onOpen)
            .testTag("tai-envelope-row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            EnvelopeSectionBody(grant, remainingMsat)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            "›",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("tai-envelope-door-glyph"),
        )
    }
}

@Composable
private fun EnvelopeSectionBody(
    grant: EnvelopeGrant?,
    remainingMsat: Long,
) {
    Text("tai's envelope", style = MaterialTheme.typography.titleSmall)
    if (grant != null) {
        // Remaining amount first, then the granted amount and its period note.
        Text("${EnvelopeRender.sats(remainingMsat)} sats remaining",
            style = MaterialTheme.typography.bodyMedium)
        val grantedMsat = grant.amountMsat
        // Spent amount floors at zero rather than going negative.
        val spentMsat = if (grantedMsat >= remainingMsat) grantedMsat - remainingMsat else 0L
        // The granted figure here reads grant.amountSats. The spent amount and the USD glance
        // below use grant.amountMsat instead.
        Text("of ${WorkerRender.grouped(grant.amountSats)} · ${EnvelopeStrings.periodNote(grant.period)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            EnvelopeUsd.capGlance(spentMsat, grantedMsat),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("tai-envelope-usd-glance"),
        )
        // The pending notice is added below the amounts and does not replace them.
        if (grant.baselinePending) {
            Text(
                "This envelope is set, but tai can't spend from it yet — this phone hasn't heard what tai's Mac has already spent, and starting the allowance without that would either give tai a second envelope or eat this one on old spending. It starts the moment the Mac answers.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("tai-envelope-baseline-pending"),
            )
        }
    } else {
        Text(
            "No spending envelope — tai can't spend",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Tap to grant one — an amount in sats, per day or one-shot, confirmed with this phone's lock.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("tai-envelope-grant-door"),
        )
    }
    // Welcome allowance line, shown only when there is one for this state.
    TaiWelcomeAllowance.envelopeLine(grant != null)?.let { line ->
        Text(
            line,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("tai-welcome-allowance-line"),
        )
    }
}
