/*
 * Draws the "tai earns" section from parameters only, holding no state of its own, so every change
 * comes from the caller passing new values after one of the callbacks fires. The confirming flag
 * is checked first: when true it replaces the rest of the section with a turn-on prompt. Otherwise
 * one branch per WorkerControlModel.State draws either a warning footnote or, once status is
 * loaded, the switch with text built by WorkerEarnCopy. The network warning and relayed refusal
 * follow, outside the state branches, so they can appear under any state but never during the
 * prompt.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelriren.money.sanitizedChatText
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerCopy

/**
 * Warning colour shared by the unreachable and refused footnotes, the network mismatch warning and
 * the relayed refusal sentence.
 */
private val NoticeOrange = Color(0xFFE8710A)

/**
 * The "tai earns" section: while [confirming], an inline ask to turn earning on;
 * otherwise a footnote for each state in which the companion can't be used, or,
 * once its status is loaded, the earning switch with its status line and notes.
 * A network mismatch warning and the last refusal sentence follow when present.
 */
@Composable
fun WorkerEarnSection(
    state: WorkerControlModel.State,
    refusalSentence: String?,
    confirming: Boolean,
    busy: Boolean,
    /**
     * The two differing network names (this app's and tai's Mac), or null when
     * they match. Only shown as a warning; never blocks anything.
     */
    networkMismatch: Pair<String, String>?,
    onRequested: (earnOn: Boolean) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    /**
     * Whether this wallet has ever been paid into. Only shapes the needs line
     * below.
     */
    paidOnce: Boolean = false
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading sits above the confirmation check, so it stays visible while the prompt
        // replaces everything else.
        Text("tai earns", style = MaterialTheme.typography.titleSmall)
        // Confirming wins over every state, so the prompt shows even if the status has not loaded.
        if (confirming) {
            // Back cancels, the same as the Cancel button.
            BackHandler(onBack = onCancel)
            Text("Turn on earning?", style = MaterialTheme.typography.titleSmall)
            Text(
                "tai will take paid jobs on its own and spend from your spending envelope to do them. You can turn this off any time.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Both prompt buttons are disabled while busy, so onConfirm can't fire again while the
            // caller is still acting on an earlier request.
            Button(
                onClick = onConfirm,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "tai-earn-confirm" }
            ) { Text("Turn on earning") }
            TextButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
            // Leaves the Column content early so no state branch, network warning or refusal
            // sentence is drawn under the prompt.
            return@Column
        }
        when (state) {
            // Unpaired and Loading are neutral states and use the default footnote colour; the
            // failure states below use NoticeOrange.
            WorkerControlModel.State.Unpaired -> {
                Footnote("Pair tai's companion to control earning.")
            }
            WorkerControlModel.State.Loading -> {
                Footnote("Asking tai's companion…")
            }
            WorkerControlModel.State.Unreachable -> {
                Footnote(
                    "tai's companion didn't answer — the earning switch can't see or " +
                        "change anything right now.",
                    color = NoticeOrange
                )
            }
            // This state and PhoneRefused both block the switch, but their text points to
            // different recovery steps: re-pairing after forgetting the companion here, or
            // re-pairing after a lock change.
            WorkerControlModel.State.BondRefused -> {
                Footnote(
                    "your Mac didn't accept this phone — the earning switch can't see or change anything until you forget the companion here and pair again.",
                    color = NoticeOrange,
                    tag = "tai-earn-bond-refused"
                )
            }
            WorkerControlModel.State.PhoneRefused -> {
                Footnote(
                    "this phone's secure store refused to ask — the earning switch can't see or change anything until it does. If your screen lock or fingerprint changed recently, pair with your Mac again.",
                    color = NoticeOrange,
                    tag = "tai-earn-phone-refused"
                )
            }
            // Kept apart from Unreachable because a reply did arrive here, but in a form this app
            // rejected.
            WorkerControlModel.State.BadReply -> {
                Footnote(
                    "something answered at your companion's address, but not in a shape this app could trust — the earning switch can't see or change anything right now.",
                    color = NoticeOrange,
                    tag = "tai-earn-bad-reply"
                )
            }
            is WorkerControlModel.State.Loaded -> {
                val status = state.status
                // Both the switch position and the config-note rule below follow this value taken
                // from the loaded status, not any local toggle.
                val earning = status.state.isEarning()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Weight 1 lets the two text lines take all width the switch leaves, so the
                    // switch keeps its natural size at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // Fixed wording of this app, so not run through sanitizedChatText.
                        Text("Earn while you sleep", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "tai takes small paid jobs when you're not using it — you set the spending cap",
                            modifier = Modifier.semantics { contentDescription = "tai-earn-caption" },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // A run started outside this phone can't be switched from here; turning
                    // on also needs a worker config without errors.
                    val canToggleEnable = !busy &&
                        status.state != WorkerControlStatus.RunState.RunningExternal &&
                        (earning || status.workerConfigError == null)
                    // The switch only reports the requested value through onRequested; it moves
                    // only when the caller passes a new status. For example, not earning with a
                    // workerConfigError makes canToggleEnable false, but earning with the same
                    // error leaves it enabled so earning can still be turned off.
                    Switch(
                        checked = earning,
                        onCheckedChange = onRequested,
                        enabled = canToggleEnable,
                        modifier = Modifier.semantics { contentDescription = "tai-earn-switch" }
                    )
                }
                // The current time is read in whole seconds on each recomposition, so any
                // time-relative wording changes only when the section is redrawn. The config note
                // after it appears only while not earning, matching the switch rule above.
                Text(
                    WorkerEarnCopy.statusLine(
                        status = status,
                        nowSeconds = System.currentTimeMillis() / 1000,
                        dayText = TaiLedgerCopy::dayText
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.semantics { contentDescription = "tai-earn-status" }
                )
                (if (earning) null else WorkerEarnCopy.configNote(status.workerConfigError))?.let { note ->
                    Footnote(note, tag = "tai-earn-config-note")
                }
                // What earning still needs, if anything.
                WorkerEarnCopy.earnNeedsLine(status, paidOnce)?.let { needs ->
                    Footnote(needs, tag = "tai-earn-needs")
                }
            }
        }
        // When the two network names differ, show both.
        if (networkMismatch != null) {
            // Order matters: the first name is this app's network and the second is the Mac's, and
            // both are passed on in that order.
            val (phoneAddress, macAddress) = networkMismatch
            // Only a warning: nothing in the switch's enabled rule looks at the mismatch.
            Footnote(WorkerEarnCopy.networkWarning(phoneAddress, macAddress), color = NoticeOrange)
        }
        // The last refusal sentence, if there is one.
        refusalSentence?.let { reason ->
            Text(
                // Relayed text is painted through sanitizedChatText.
                sanitizedChatText(reason),
                style = MaterialTheme.typography.bodySmall,
                color = NoticeOrange,
                modifier = Modifier.semantics { contentDescription = "tai-earn-refusal" }
            )
        }
    }
}
