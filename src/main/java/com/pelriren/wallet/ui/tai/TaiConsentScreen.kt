/*
 * Draws the consent screen for one road: a title, that road's clauses from TaiConsentStrings and a
 * privacy link as content, with accept and decline buttons handed to StandingActions as its
 * actions. Accept goes through a latch remembered per road, while decline and the privacy link
 * call their callbacks directly on every tap. The screen holds no other state, so what follows
 * each choice is up to the caller.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelriren.wallet.ui.glass.StandingActions

/** The consent screen; pure but for knowing which [road] it is. */
@Composable
fun TaiConsentScreen(
    road: TaiConsentRoad,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    // A fresh latch per road, so accepting is walked at most once on each.
    val latch = remember(road) { TaiArrivalDoorLatch() }
    // The buttons go in the actions slot and the trailing lambda is the content; the content
    // padding sets no bottom value, while the actions get 24dp above and below.
    StandingActions(
        contentPadding = PaddingValues(start = 28.dp, top = 24.dp, end = 28.dp),
        actionsPadding = PaddingValues(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        actionsArrangement = Arrangement.spacedBy(12.dp),
        actions = {
            Button(
                onClick = { latch.walk(onAccept) },
                modifier = Modifier.fillMaxWidth().testTag("tai-consent-accept"),
            ) { Text(TaiConsentStrings.ACCEPT) }
            TextButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth().testTag("tai-consent-decline"),
            ) { Text(TaiConsentStrings.DECLINE) }
        },
    ) {
        Text(
            TaiConsentStrings.TITLE,
            modifier = Modifier.testTag("tai-consent-title"),
            style = MaterialTheme.typography.titleLarge,
        )
        // The clauses get their own column so they sit 14dp apart, tighter than the 20dp between
        // title, clause block and privacy link.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Six lines on either road; only the fourth differs, as chosen in
            // TaiConsentStrings.clauses.
            TaiConsentStrings.clauses(road).forEach { clause ->
                Text(
                    clause,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Not latched like accept, so each tap calls onOpenPrivacy again.
        TextButton(
            onClick = onOpenPrivacy,
            modifier = Modifier.testTag("tai-consent-privacy"),
        ) { Text(TaiConsentStrings.PRIVACY_LINK) }
    }
}
