/*
 * Drives the tai setup screen from TaiTurnOnModel's phase flow and its pairing flows, all
 * collected with lifecycle awareness. While the phase is Consent, the consent screen replaces
 * everything else. Otherwise a header sits over a scrolling body that picks one pane: a set link
 * shows the paired pane, else a pending pairing shows the confirm face, else the setup progress,
 * failure or app-too-old pane. The model's begin runs once per model instance, and a pending
 * pairing that goes away is reported back to the model. Navigation leaves through the caller's
 * callbacks.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.glassLine

@Composable
internal fun TaiTurnOnScreen(
    model: TaiTurnOnModel,
    onBack: () -> Unit,
    onOwnMac: () -> Unit,
    onStartChatting: () -> Unit,
    onSetUpEarning: () -> Unit,
    onOpenPrivacy: () -> Unit = {},
) {
    // Each collected value recomposes the screen on change, and collection pauses while the
    // lifecycle is below started.
    val phase by model.phase.collectAsStateWithLifecycle()
    val link by model.pairing.link.collectAsStateWithLifecycle()
    val pending by model.pairing.pending.collectAsStateWithLifecycle()
    val confirmed by model.pairing.confirming.collectAsStateWithLifecycle()
    val waitingCompanion by model.pairing.waitingCompanion.collectAsStateWithLifecycle()
    val errorText by model.pairing.errorText.collectAsStateWithLifecycle()
    val progressText by model.pairing.progressText.collectAsStateWithLifecycle()
    // Keyed on the model, so begin runs once on first composition and again only if a different
    // model is passed in.
    LaunchedEffect(model) { model.begin() }
    // One latch per model guards the walks out of the paired pane.
    val arrivalDoor = remember(model) { TaiArrivalDoorLatch() }
    // Remembers that the confirm face was shown, so its going away without a
    // bond can be reported to the model.
    var sawConfirmFace by remember(model) { mutableStateOf(false) }
    // The confirm face counts as up exactly when the pairing has a pending value.
    val confirmIsUp = pending != null
    // Re-runs whenever confirmIsUp flips; on first composition with nothing pending both branches
    // are skipped, since sawConfirmFace starts false.
    LaunchedEffect(model, confirmIsUp) {
        if (confirmIsUp) {
            sawConfirmFace = true
        } else if (sawConfirmFace) {
            // Clearing the flag first means each showing of the confirm face is reported at most
            // once, e.g. pending set, then null, then null again gives one call.
            sawConfirmFace = false
            // This branch does not look at link, so it fires on any change of pending from set to
            // null.
            model.ceremonyEndedWithoutABond()
        }
    }
    // Consent gate: declining backs out of the screen.
    if (phase is TaiTurnOnModel.Phase.Consent) {
        // Declining calls model.decline before onBack, so the model records the choice before the
        // screen is left.
        TaiConsentScreen(
            road = TaiConsentRoad.Hosted,
            onAccept = { model.accept() },
            onDecline = {
                model.decline()
                onBack()
            },
            onOpenPrivacy = onOpenPrivacy,
        )
        // Returning here keeps the header and body out of composition until the consent phase
        // ends.
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header row: title left, back right.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Set up tai",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = onBack, modifier = Modifier.testTag("tai-setup-back")) {
                Text("Back", style = MaterialTheme.typography.labelLarge)
            }
        }
        // weight(1f) gives the scrolling body the height left under the header, so the header
        // stays put while the body scrolls.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Copying the delegated state into locals lets the branches below use them smart-cast to
        // non-null.
        val paired = link
        val pairing = pending
        // Order sets precedence: a link wins over a pending pairing, and both win over the phase,
        // so a failed phase stays hidden once paired.
        when {
            paired != null -> {
                // Paired: the done-mark, with the next steps one tap under it.
                Text(
                    "Paired — tai can answer now",
                    Modifier.testTag("tai-setup-paired"),
                    color = pairedGreen,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Both next steps walk through the arrival latch.
                val startChat = remember<() -> Unit>(arrivalDoor, onStartChatting) {
                    { arrivalDoor.walk(onStartChatting) }
                }
                Button(
                    onClick = startChat,
                    modifier = Modifier.fillMaxWidth().testTag("tai-setup-start"),
                ) { Text("Ask your first question") }
                // Shares the same latch instance as the chat button, so both exits pass through
                // one guard.
                val setUpEarning = remember<() -> Unit>(arrivalDoor, onSetUpEarning) {
                    { arrivalDoor.walk(onSetUpEarning) }
                }
                Button(
                    onClick = setUpEarning,
                    modifier = Modifier.fillMaxWidth().testTag("tai-setup-earn"),
                ) { Text("Earn by sharing capacity") }
                Text(
                    "tai takes small paid jobs when you're not using it — you set the spending cap",
                    Modifier.testTag("tai-setup-earn-caption"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "To get paid, tai's companion needs a private channel to pelriren's lane with some balance pushed to the lane's side, and to stay connected to the network.",
                    Modifier.testTag("tai-setup-earn-needs"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            pairing != null -> {
                // Confirm dialog for the pending pairing.
                val doConfirm = remember<() -> Unit>(model) { { model.pairing.confirm() } }
                val doCancel = remember<() -> Unit>(model) { { model.pairing.cancelConfirmation() } }
                // ConfirmFace receives the pending pairing plus the confirming, waiting, error and
                // progress values, each collected above.
                ConfirmFace(pairing, confirmed, waitingCompanion, errorText, progressText, doConfirm, doCancel)
            }
            else -> {
                Text(
                    "tai answers through a companion of your own. We're setting one up for you — it takes about a minute, and your first answers are on us.",
                    Modifier.testTag("tai-setup-intro"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Phases other than Failed and AppTooOld fall to the spinner row, so any
                // in-progress phase reads as setting up.
                when (val p = phase) {
                    // AppTooOld can't be retried until the app updates, so it
                    // renders without the retry button.
                    is TaiTurnOnModel.Phase.Failed -> {
                        // The failure reason is passed to glassLine with a limit of 300 before
                        // being shown.
                        Text(
                            glassLine(p.why, 300),
                            Modifier.testTag("tai-setup-failed"),
                            color = noticeOrange,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Retry is remembered per model and hands control back to the model, whose
                        // phase change then moves this pane on.
                        val retry = remember<() -> Unit>(model) { { model.retry() } }
                        Button(
                            onClick = retry,
                            modifier = Modifier.fillMaxWidth().testTag("tai-setup-retry"),
                        ) { Text("Let's try again") }
                    }
                    is TaiTurnOnModel.Phase.AppTooOld -> {
                        Text(
                            "couldn't set up your tai — this version of the app is too old for the hosted companion. Update the app, or pair your own Mac below.",
                            Modifier.testTag("tai-setup-app-too-old"),
                            color = noticeOrange,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.width(16.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "setting up your tai…",
                            Modifier.testTag("tai-setup-progress"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The own-a-Mac door stays open in every setup phase.
                TextButton(onClick = onOwnMac, modifier = Modifier.fillMaxWidth().testTag("tai-setup-own-mac")) {
                    Text("Pair your own Mac instead")
                }
            }
        }
        }
    }
}
