/*
 * Builds the worker part of the wallet screen from one WorkerSurface. It collects the surface's
 * control, worker, envelope and identity flows as lifecycle-aware state and reloads them whenever
 * the companion link changes. It then lays out the envelope, hire, earn, glance and identity
 * sections in one column. The earn, glance and identity sections need a non-null link.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.ltrIsolate
import com.pelriren.money.sanitizedChatText
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowance
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerCopy
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Fully opaque ARGB colour for notices.
 */
private val NoticeOrange = Color(0xFFE8710A)

/**
 * Fully opaque ARGB colour for arrival states.
 */
private val ArrivedGreen = Color(0xFF1E8E3E)

/**
 * The lambdas are wrapped in remember, keyed on surface.control or surface, so child sections get
 * the same function instance on each recomposition until that key changes.
 */
@Composable
fun WorkerSection(
    surface: WorkerSurface,
    link: TaiCompanionLink?,
    onOpenEnvelope: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values pause while the screen is in the background.
    val control by surface.control.state.collectAsStateWithLifecycle()
    val refusal by surface.control.refusalSentence.collectAsStateWithLifecycle()
    val confirmingStart by surface.control.confirmingStart.collectAsStateWithLifecycle()
    val busy by surface.control.busy.collectAsStateWithLifecycle()
    val worker by surface.worker.state.collectAsStateWithLifecycle()
    val sideNote by surface.worker.sideNote.collectAsStateWithLifecycle()
    // mint holds the worker's network mismatch and goes only to the glance section. The earn
    // section gets surface.control.networkMismatch as the property itself, without collecting it
    // here.
    val mint by surface.worker.networkMismatch.collectAsStateWithLifecycle()
    val mismatch by surface.worker.bindingMismatch.collectAsStateWithLifecycle()
    val bindingLost by surface.worker.bindingLost.collectAsStateWithLifecycle()
    val walletNodeUnknown by surface.worker.walletNodeUnknown.collectAsStateWithLifecycle()
    val bindingUndeclared by surface.worker.bindingUndeclared.collectAsStateWithLifecycle()
    val rebind by surface.worker.rebind.collectAsStateWithLifecycle()
    val earningOpen by surface.worker.earningOpen.collectAsStateWithLifecycle()
    val mintSkippedStale by surface.worker.mintSkippedStale.collectAsStateWithLifecycle()
    val viaRelay by surface.worker.viaRelay.collectAsStateWithLifecycle()
    val grant by surface.envelope.grant.collectAsStateWithLifecycle()
    val remaining by surface.envelope.remainingMsat.collectAsStateWithLifecycle()
    val identity by surface.identity.blob.collectAsStateWithLifecycle()

    // Refresh on entry and whenever the companion link changes.
    val shellKey = link?.companionId
    // The key is the companion id, not the link object. Switching from companion A to B cancels
    // the running block and starts it again. Losing the link changes the key to null, which also
    // starts a reload.
    LaunchedEffect(shellKey) {
        surface.envelope.load()
        surface.control.refresh()
        // The three reloads run one after another in this coroutine, starting with the envelope.
        surface.worker.refresh()
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The envelope section is always shown, even when there is no link.
        EnvelopeSection(grant, remaining, onOpenEnvelope)
        // The hire lane is shown only when the surface has one.
        surface.hire?.let { HireLaneSection(it) }
        // With a null link, only the envelope and hire sections render.
        link?.let {
            // paidOnce gets a summary only when the worker state is Loaded. In any other state it
            // gets null.
            WorkerEarnSection(
                state = control,
                refusalSentence = refusal,
                confirming = confirmingStart,
                busy = busy,
                networkMismatch = surface.control.networkMismatch,
                onRequested = remember(surface.control) { surface.control::requested },
                onConfirm = remember(surface.control) { surface.control::confirmStart },
                onCancel = remember(surface.control) { surface.control::cancelStart },
                paidOnce = WorkerEarnCopy.paidOnce((worker as? WorkerModel.State.Loaded)?.summary),
            )
            // What the node is doing now, plus the rebind and earning set-up controls.
            WorkerGlanceSection(
                state = worker,
                sideNote = sideNote,
                networkMismatch = mint,
                bindingMismatch = mismatch,
                bindingLost = bindingLost,
                walletNodeUnknown = walletNodeUnknown,
                mintSkippedStale = mintSkippedStale,
                viaRelay = viaRelay,
                bindingUndeclared = bindingUndeclared,
                rebind = rebind,
                onRebind = remember(surface) { { surface.worker.rebindPayout() } },
                earningOpen = earningOpen,
                onSetUpEarning = remember(surface) { { surface.worker.setUpEarning() } },
            )
            // The delivered worker pubkey; falls back to the current identity until the blob arrives.
            val blob = identity ?: surface.identity.current()
            // Two refusals are shown here: one carried by the blob and the identity's separate
            // loadRefusal.
            WorkerIdentityRow(
                deliveredPubkey = blob.deliveredPubkey,
                refusalSentence = blob.refusalSentence,
                bookRefusal = surface.identity.loadRefusal,
            )
        }
    }
}

/*
 * Renders the envelope status row. The row takes taps and passes them to the caller's onOpen, and
 * a private body composable fills in its text. The body branches on whether a grant exists. With a
 * grant, it shows the remaining sats, the granted amount with its period note and a USD glance
 * worked out from spent and granted millisats. It adds a notice while the grant's baseline is
 * pending. Without a grant, it says tai can't spend and prompts a tap to grant one. Both branches
 * end with an optional welcome-allowance line, chosen by whether a grant exists.
 */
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

/*
 * Renders tai's hiring toggle. The stateful overload reads enabled, confirming and denial state
 * from WalletLaneModel and passes plain values to the stateless overload, which draws the row. The
 * switch keeps no state of its own. A tap only reports the requested value to the model, and the
 * switch moves only when the model's enabled flow changes.
 */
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

/*
 * Draws the "tai earns" section from parameters only, holding no state of its own, so every change
 * comes from the caller passing new values after one of the callbacks fires. The confirming flag
 * is checked first: when true it replaces the rest of the section with a turn-on prompt. Otherwise
 * one branch per WorkerControlModel.State draws either a warning footnote or, once status is
 * loaded, the switch with text built by WorkerEarnCopy. The network warning and relayed refusal
 * follow, outside the state branches, so they can appear under any state but never during the
 * prompt.
 */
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
                val earning = status.state.isEarning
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
                        s = status,
                        now = System.currentTimeMillis() / 1000,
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

/*
 * Renders the "tai worked" block from a WorkerModel.State and a set of flags the caller supplies.
 * It keeps no state of its own. A state other than Loaded draws one footnote. Loaded draws stat
 * rows from the summary, then the shared defect lines, then one sentence that explains an open
 * pay-out request. That sentence comes from the first flag that holds, in priority order. The
 * onRebind and onSetUpEarning callbacks only pass through to the action rows placed under the
 * lines that need them.
 */
/**
 * The "tai worked" glance: the worker's work counts, its defect lines and the state of the
 * pay-out request. Each defect draws its own footnote, and the binding defects offer a rebind
 * row below their sentence.
 */
@Composable
fun WorkerGlanceSection(
    state: WorkerModel.State,
    sideNote: String?,
    networkMismatch: WorkerModel.Mismatch?,
    bindingMismatch: WorkerModel.BindingMismatch?,
    bindingLost: Boolean,
    walletNodeUnknown: Boolean,
    mintSkippedStale: Boolean,
    viaRelay: Boolean,
    bindingUndeclared: Boolean = false,
    rebind: WorkerModel.Rebind = WorkerModel.Rebind.Idle,
    onRebind: () -> Unit = {},
    earningOpen: WorkerModel.EarningOpen = WorkerModel.EarningOpen.Idle,
    onSetUpEarning: () -> Unit = {},
) {
    // Every stat row, footnote and action row is a direct child of this column. So they appear in
    // the order they are emitted, 6 dp apart.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("tai worked", style = MaterialTheme.typography.titleSmall)
        // Each state other than Loaded draws exactly one footnote. The relay and side-note lines
        // further down are reached only through Loaded.
        when (state) {
            // No companion is paired yet, so there is nothing to ask.
            WorkerModel.State.Unpaired ->
                Footnote("Pair tai's companion to see the work tai does on its own.")
            // Drawn in the default color, unlike the failure states below, which all use
            // NoticeOrange.
            WorkerModel.State.Loading ->
                Footnote("Asking tai's companion…")
            // The companion did not answer at all; distinct from BadReply, where something answered.
            WorkerModel.State.Unreachable ->
                Footnote("tai's companion didn't answer — work counts are unavailable right now.", NoticeOrange)
            // The Mac refused this phone's bond; the counts stay unavailable until the person pairs again.
            WorkerModel.State.BondRefused ->
                Footnote(
                    "your Mac didn't accept this phone — " +
                        "work counts are unavailable until you pair again.",
                    NoticeOrange,
                    tag = "tai-worker-bond-refused",
                )
            // This phone's own secure store refused, so nothing was sent.
            WorkerModel.State.PhoneRefused ->
                Footnote(
                    "this phone's secure store refused to ask — nothing left the device. " +
                        "If your screen lock or fingerprint changed recently, pair with " +
                        "your Mac again.",
                    NoticeOrange,
                    tag = "tai-worker-phone-refused",
                )
            // Something answered, but the reply could not be trusted.
            WorkerModel.State.BadReply ->
                Footnote(
                    "something answered at your companion's address, but not in a shape " +
                        "this app could trust — work counts are unavailable until it does.",
                    NoticeOrange,
                    tag = "tai-worker-bad-reply",
                )
            is WorkerModel.State.Loaded -> {
                // Every count, defect line and pay-out amount below is read from this one summary.
                val s = state.summary
                // When the ledger was never seen, only this footnote shows. There are no stat
                // rows, defect lines or pay-out sentence, even if payoutRequestSat is positive.
                if (!s.workerLedgerSeen) {
                    Footnote("tai hasn't taken any paid work yet.")
                } else {
                    // Printed with toString, so unlike the sat amounts it is not grouped.
                    StatRow("Jobs done", s.jobsSettled.toString(), null)
                    // Green only when sats were actually earned.
                    StatRow("Earned", WorkerRender.satsText(s.earnedSat), if (s.earnedSat > 0L) ArrivedGreen else null)
                    // Zero amounts hide their rows. For example, paidOutSat = 0 omits this row
                    // while Earned still shows "0".
                    if (s.paidOutSat > 0L)
                        StatRow("Paid to your wallet", WorkerRender.satsText(s.paidOutSat), null)
                    // Fees get a row only when some were actually paid.
                    if (s.payoutFeesSat > 0L)
                        StatRow("Routing fees", WorkerRender.satsText(s.payoutFeesSat), null)
                    // The row and its explaining footnote appear or vanish together.
                    if (s.unreconciledPayoutSat > 0L) {
                        StatRow("Unconfirmed payout", WorkerRender.satsText(s.unreconciledPayoutSat), null)
                        // The sentence gets the grouped text of the amount, not the raw Long.
                        Footnote(WorkerWire.unreconciledSentence(WorkerRender.grouped(s.unreconciledPayoutSat)))
                    }
                    // Always shown, even at zero spend, because it has no guard.
                    StatRow("Model spend", WorkerGlanceCopy.modelSpend(s.spentUsdTotal), null)
                    // Spend on other agents is shown only when there is any.
                    if (s.hiredMsatTotal > 0L) {
                        // Formatted by WorkerGlanceCopy rather than WorkerRender.satsText, because
                        // this total is kept in a different unit field.
                        StatRow("Hired agents", WorkerGlanceCopy.hiredAgents(s.hiredMsatTotal), null)
                    }
                    // A timestamp of 0 counts as "no job yet" and hides the row.
                    if (s.lastJobTs > 0L)
                        StatRow("Last job", TaiLedgerCopy.dayText(s.lastJobTs), null)
                    // Every defect line from the shared classifier, rendered verbatim.
                    for (d in WorkerGlanceLines.of(s)) {
                        // The line's defect flag alone decides orange or the default color. Its
                        // tag is passed through unchanged.
                        Footnote(d.text, if (d.defect) NoticeOrange else null, tag = d.tag)
                        // The earning destination entry sits right below the line that needs it.
                        if (d.tag == "tai-worker-unpayable") {
                            SetUpEarningRow(
                                open = earningOpen,
                                onSetUpEarning = onSetUpEarning,
                            )
                        }
                    }
                    // An open pay-out request: the first matching condition below explains its state.
                    if (s.payoutRequestSat > 0L) {
                        // Grouped once and shared by every sentence in the when. Only the refusal
                        // branch may group a different amount.
                        val sats = WorkerRender.grouped(s.payoutRequestSat)
                        // Held in a local val so the branch below can smart-cast it to non-null.
                        // That branch names the refusal's own amount when its second value is
                        // positive. For example, second = 0 with payoutRequestSat = 5000 names
                        // 5000.
                        val standingRefusal = s.standingRefusal
                        // A network mismatch is checked first.
                        when {
                            // Only the first true branch runs. If networkMismatch and bindingLost
                            // are both set, only the network sentence shows, with no rebind row.
                            networkMismatch != null ->
                                Footnote(
                                    WorkerWire.networkMismatchSentence(
                                        sats,
                                        networkMismatch.workerNetwork,
                                        networkMismatch.walletNetwork,
                                    ),
                                    NoticeOrange,
                                    tag = "tai-worker-network-mismatch",
                                )
                            // The stored binding differs from the one the request was made against.
                            bindingMismatch != null -> {
                                // This branch is reached only when there is no network mismatch.
                                Footnote(
                                    WorkerWire.bindingMismatchSentence(sats),
                                    NoticeOrange,
                                    tag = "tai-worker-binding-mismatch",
                                )
                                // Draws the current rebind progress. The same handler serves all
                                // three binding branches.
                                RebindRow(rebind, onRebind)
                            }
                            bindingLost -> {
                                // bindingLost is a plain Boolean, so it carries no detail into its
                                // sentence beyond the grouped amount.
                                Footnote(
                                    WorkerWire.bindingLostSentence(sats),
                                    NoticeOrange,
                                    tag = "tai-worker-binding-lost",
                                )
                                // Same row as in the mismatch branch, so one rebind flow covers
                                // both cases.
                                RebindRow(rebind, onRebind)
                            }
                            // No rebind row here.
                            walletNodeUnknown ->
                                Footnote(
                                    WorkerWire.walletNodeUnknownSentence(sats),
                                    NoticeOrange,
                                    tag = "tai-worker-wallet-node-unknown",
                                )
                            // The request carries no binding declaration.
                            bindingUndeclared -> {
                                // bindingUndeclared defaults to false, so callers that omit it
                                // never reach this branch.
                                Footnote(
                                    WorkerWire.bindingUndeclaredSentence(sats),
                                    NoticeOrange,
                                    tag = "tai-worker-binding-undeclared",
                                )
                                // The third and last place the rebind row can appear.
                                RebindRow(rebind, onRebind)
                            }
                            // Ranks below every binding problem, so a stale summary is reported
                            // only when the binding looks sound.
                            mintSkippedStale ->
                                Footnote(
                                    WorkerWire.staleSummarySentence(sats),
                                    NoticeOrange,
                                    tag = "tai-worker-stale-summary",
                                )
                            // The wallet declined the request with a standing refusal; its own amount
                            // is named when it has one, otherwise the requested amount.
                            standingRefusal != null ->
                                Footnote(
                                    WorkerWire.refusalSentence(
                                        standingRefusal.first,
                                        WorkerRender.grouped(
                                            if (standingRefusal.second > 0L) standingRefusal.second else s.payoutRequestSat,
                                        ),
                                    ),
                                    NoticeOrange,
                                    tag = "tai-worker-payout-refused",
                                )
                            else ->
                                Footnote(WorkerGlanceCopy.onTheirWay(sats), tag = "tai-worker-payout-row")
                        }
                    }
                }
                // This line sits outside the workerLedgerSeen check. It therefore also follows the
                // "no paid work yet" footnote.
                if (viaRelay) Footnote("via relay — slower")
                // The side note is sanitized before it is shown.
                if (sideNote != null) Footnote(sanitizedChatText(sideNote), NoticeOrange)
            }
        }
    }
}

/*
 * Composables for the tai worker screens. The identity row builds its caption through
 * WorkerIdentityCaption and cleans it before display. It colours the caption by whether any
 * refusal is present, and may add a tappable fingerprint that copies the full pubkey. The envelope
 * screen collects five flows from EnvelopeModel, starts its load once, and hands plain values and
 * callbacks to a stateless overload of the same name.
 */
/**
 * Compact identity caption for a worker. The caption is greyed when neither a
 * refusal sentence nor a book refusal is given, and shown in orange otherwise.
 * When a pubkey was delivered and there is no book refusal, its fingerprint is
 * shown below; tapping it copies the full pubkey to the clipboard.
 */
@Composable
internal fun WorkerIdentityRow(
    deliveredPubkey: String?,
    refusalSentence: String?,
    /** A book entry's refusal sentence; when set, the fingerprint is not shown. */
    bookRefusal: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Clean and bound the caption before it reaches the UI.
        val caption = sanitizedChatText(WorkerIdentityCaption.text(deliveredPubkey, refusalSentence, bookRefusal))
        // The colour depends only on the two refusal inputs, not on the pubkey; for example, a
        // refusalSentence with a null pubkey still gives an orange caption.
        val captionColor = when {
            refusalSentence == null && bookRefusal == null -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> NoticeOrange
        }
        Text(
            text = caption,
            color = captionColor,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.semantics { contentDescription = "tai-worker-identity" },
        )
        // Both checks are needed: a book refusal hides the fingerprint even when a pubkey was
        // delivered, and a null pubkey leaves only the caption.
        if (deliveredPubkey != null && bookRefusal == null) {
            // The clipboard is looked up only when the fingerprint is composed; the click lambda
            // captures it together with deliveredPubkey, which the check above proves non-null.
            val clipboardManager = LocalClipboardManager.current
            // The fingerprint is LRM-isolated so the hex does not reorder
            // inside an RTL layout.
            Text(
                text = ltrIsolate(WorkerIdentityCaption.fingerprint(deliveredPubkey)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                // TextDirection.Ltr in addition to the LRM characters, to keep
                // the hex glyph order fixed.
                style = MaterialTheme.typography.labelSmall.copy(
                    fontFamily = FontFamily.Monospace,
                    textDirection = TextDirection.Ltr,
                ),
                modifier = Modifier
                    .clickable(
                        onClickLabel = "Copy tai's worker identity",
                    ) {
                        // Copies the full pubkey, not the caption above.
                        clipboardManager.setText(AnnotatedString(deliveredPubkey))
                    }
                    .semantics {
                        // This description differs from the caption's, so the two texts can be
                        // told apart in the semantics tree.
                        contentDescription = "tai-worker-identity-fingerprint"
                    },
            )
        }
    }
}

/**
 * Envelope screen backed by [model]: collects its state, loads it once, and
 * forwards create and revoke actions to it.
 */
@Composable
fun TaiEnvelopeScreen(model: EnvelopeModel, onBack: () -> Unit) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED and each new value triggers recomposition.
    val grant by model.grant.collectAsStateWithLifecycle()
    val remainingMsat by model.remainingMsat.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val confirming by model.confirming.collectAsStateWithLifecycle()
    // The model's noteText flow is held locally as noteDrafts and passed on as noteText.
    val noteDrafts by model.noteText.collectAsStateWithLifecycle()
    // Keyed on Unit, so load runs when the screen enters composition and not on recomposition; it
    // runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { model.load() }

    // onSubmit forwards amount, period and purpose to submit in that order, and revoke is passed
    // as a bound reference.
    TaiEnvelopeScreen(
        grant = grant,
        remainingMsat = remainingMsat,
        history = history,
        confirming = confirming,
        noteText = noteDrafts,
        onSubmit = { amount, period, purpose -> model.submit(amount, period, purpose) },
        onRevoke = model::revoke,
        onBack = onBack,
    )
}

/*
 * Renders tai's spending-envelope screen: the current standing of the grant, a form to set the
 * amount, purpose and renewal period, submit and revoke buttons, and the draw history. All data
 * arrives as parameters and every action leaves through callbacks, so the screen holds only the
 * unsubmitted form entries. The grant, remaining amount and history are read together: the drawn
 * total is derived from grant and remaining, and the per-kind split from grant and history. The
 * submit label is chosen from the grant and the current entries before any tap, and the confirming
 * flag disables both actions while one is in flight.
 */
/**
 * The grant's amounts are given in sats (amountSats) and msat (amountMsat), while remainingMsat
 * and history rows are msat; the typed amount reaches onSubmit as the raw digit string, not
 * parsed.
 */
@Composable fun TaiEnvelopeScreen(
    grant: EnvelopeGrant?,
    remainingMsat: Long,
    history: List<EnvelopeSealRow>,
    confirming: Boolean,
    noteText: String?,
    onSubmit: (amountSats: String, period: EnvelopePeriod, purpose: String) -> Unit,
    onRevoke: () -> Unit,
    onBack: () -> Unit,
) {
    // Entries are remembered per grant so a recomposition never loses a
    // typed (but unsubmitted) amount; a new grant refills them.
    val sats = remember(grant) { mutableStateOf(grant?.amountSats?.toString().orEmpty()) }
    // Purpose starts empty when there is no grant.
    val purpose = remember(grant) { mutableStateOf(grant?.purpose.orEmpty()) }
    // With no grant the period chips start on PER_DAY.
    val period = remember(grant) { mutableStateOf(grant?.period ?: EnvelopePeriod.PER_DAY) }
    // Used so that the keyboard's Done action and the submit tap both drop focus and close the
    // keyboard.
    val focus = LocalFocusManager.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("Envelope", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Done") }
        }

        // The standing: what remains, the cap and its period.
        if (grant != null) {
            // Drawn is derived in msat below: a 21,000-sat cap is 21,000,000 msat, and with
            // 5,000,000 msat remaining the glance gets 16,000,000 drawn; if remaining exceeds the
            // cap, 0 is passed instead of a negative value.
            StatRow("Remaining", "${EnvelopeRender.sats(remainingMsat)} sats", null)
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // The cap line uses the grant's sats field directly, while the remaining line
                // above converts from msat.
                Footnote("of ${WorkerRender.grouped(grant.amountSats)} sats")
                Spacer(Modifier.weight(1f))
                Footnote(EnvelopeStrings.periodNote(grant.period))
            }
            // What has been drawn against the cap, at a glance; never below zero.
            Footnote(
                EnvelopeUsd.capGlance(
                    if (grant.amountMsat >= remainingMsat) grant.amountMsat - remainingMsat else 0L,
                    grant.amountMsat,
                ),
            )
            // Baseline-pending: granted, but tai cannot spend from it yet. Say so
            // rather than showing a silent full cap.
            if (grant.baselinePending) {
                // The testTag lets tests find this notice; it appears alongside the remaining
                // figure, which is still shown.
                Footnote(
                    "This envelope is set, but tai can't spend from it yet — this phone " +
                        "hasn't heard what tai's Mac has already spent, and starting the " +
                        "allowance without that would either give tai a second envelope or " +
                        "eat this one on old spending. It starts the moment the Mac answers.",
                    tag = "tai-envelope-baseline-pending",
                )
            }
            // The drawn total by kind: model spend and hire fees are not the
            // same money. No hires, no line.
            val draws = EnvelopeMath.drawnByKindMsat(
                grant,
                history,
                ZoneId.systemDefault(),
                System.currentTimeMillis() / 1000,
            )
            // The split is computed from the grant and history with the device's time zone and the
            // current time in epoch seconds; the line appears only when the map holds a HIRE total
            // above zero. Example: MODEL 3,000, untagged 500 and HIRE 2,000 msat give a model
            // figure of 3,500 beside 2,000 hired.
            val hired = draws[EnvelopeDebitKind.HIRE]
            if (hired != null && hired > 0) {
                // Untagged rows (no kind) are counted with the model spend.
                Footnote(
                    EnvelopeStrings.drawnByKindLine(
                        modelMsat = EnvelopeMath.satAdd(
                            draws[EnvelopeDebitKind.MODEL] ?: 0,
                            draws[null] ?: 0,
                        ),
                        hireMsat = hired,
                    ),
                    tag = "tai-envelope-by-kind",
                )
            }
            // An empty purpose adds no footnote rather than a blank one.
            if (grant.purpose.isNotEmpty()) {
                Footnote(grant.purpose)
            }
        } else {
            // Shown instead of every standing line when there is no grant.
            Text(
                "tai has no spending envelope. Until you grant one, tai cannot spend " +
                    "anything — earning and answering work without it.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Welcome-allowance line, shown only when there is one to show.
        TaiWelcomeAllowance.envelopeLine(envelopeStands = grant != null)?.let { line ->
            Text(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("tai-welcome-allowance-screen-line"),
            )
        }

        // Separates the standing above from the editing form below.
        HorizontalDivider()

        // Only digits are kept in the amount.
        OutlinedTextField(
            value = sats.value,
            onValueChange = { raw -> sats.value = raw.filter { it in '0'..'9' } },
            label = { Text("Sats") },
            placeholder = { Text("21000") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            modifier = Modifier.fillMaxWidth().semantics {
                // Screen readers announce this label instead of the visible "Sats" label.
                contentDescription = "Envelope amount in sats"
            },
        )
        // The purpose is kept as typed, with no filtering, and is sent unchanged with the submit.
        OutlinedTextField(
            value = purpose.value,
            onValueChange = { purpose.value = it },
            label = { Text("What is tai's envelope for") },
            placeholder = { Text("coffee and lunch money") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Renews" },
        ) {
            // One chip per period, in the enum's declared order; exactly one is selected because
            // selection compares against the single remembered period.
            EnvelopePeriod.entries.forEach { option ->
                FilterChip(
                    selected = period.value == option,
                    onClick = { period.value = option },
                    label = { Text(option.title) },
                )
            }
        }

        // The confirm knows which auth it will ask for, before it asks.
        val needsAuth = grant == null ||
            EnvelopeMath.changeRequiresAuth(
                grant,
                EnvelopeAmount.sats(sats.value) ?: grant.amountSats,
                period.value,
            )
        // Checked in order, so an in-flight confirm overrides everything. With no grant, needsAuth
        // is true by definition. Otherwise an amount that EnvelopeAmount.sats cannot read, such as
        // an empty field, falls back to the grant's own amount, so only the chosen period is
        // judged against the current grant.
        val label = when {
            confirming -> "Confirming…"
            grant == null -> "Grant with your phone's lock"
            needsAuth -> "Raise with your phone's lock"
            else -> "Reduce — no confirmation needed"
        }
        // Disabled while confirming so a second tap cannot send a duplicate submit; focus is
        // cleared before onSubmit runs.
        Button(
            onClick = {
                focus.clearFocus()
                onSubmit(
                    sats.value,
                    period.value,
                    purpose.value,
                )
            },
            enabled = !confirming,
            modifier = Modifier.fillMaxWidth().semantics {
                // Used as a stable handle in place of the visible label, which changes with state.
                contentDescription = "tai-envelope-submit"
            },
        ) { Text(label) }

        // The note is passed through sanitizedChatText before display, in orange and tagged for
        // tests.
        noteText?.let {
            Footnote(sanitizedChatText(it), NoticeOrange, "tai-envelope-note")
        }

        Footnote(
            "An envelope is a cap, not a key: tai may draw up to this many sats for the " +
                "purpose you name, and nothing more. It never opens the rest of your wallet.",
        )
        Footnote(
            "Granting or raising asks this phone's lock. Reducing or revoking is instant — " +
                "taking money off the table never needs permission.",
        )

        // Revoke appears only when there is a grant to revoke.
        if (grant != null) {
            HorizontalDivider()
            // It shares the confirming flag with submit, so neither action can start while one is
            // pending.
            OutlinedButton(
                onClick = onRevoke,
                enabled = !confirming,
                modifier = Modifier.semantics { contentDescription = "tai-envelope-revoke" },
            ) { Text("Revoke envelope") }
            Footnote(
                "Revoking is immediate: the very next draw is refused. The history below " +
                    "stays — revoking never erases what was drawn.",
            )
        }

        // Draw history: shown once there is a grant or anything drawn; nothing
        // drawn yet is said plainly.
        if (history.isNotEmpty() || grant != null) {
            HorizontalDivider()
            Text("History", style = MaterialTheme.typography.titleSmall)
            // Reached only when a grant exists with no rows, because the outer check needs a grant
            // or non-empty history.
            if (history.isEmpty()) {
                Footnote("Nothing drawn yet — tai hasn't spent from this envelope.")
            } else {
                // Rows are drawn in the order the list is given; this screen does not sort them.
                history.forEach { HistoryRow(it) }
            }
        }

        // Adds 4dp to the column's 12dp spacing before the footer line.
        Spacer(Modifier.padding(top = 4.dp))
        Text(
            "phone-local · a cap, not a key · every draw is recorded here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Renders one envelope history entry as a row: a title, then a metadata line with the time, the
 * remaining balance and, for draws that carry a debit, a debit tag. Draw and refund rows also get
 * a signed amount on the right. envelopeTimeText formats the epoch-second timestamp shown in that
 * metadata line.
 */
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

/*
 * Renders the worker screen's stat rows and its two action rows, "Call me" (rebind) and "Set up
 * earning". Each action row pairs an OutlinedButton with a Footnote. The button's enabled flag
 * comes from the current model state. The footnote's text and tint come from rebindSentence or
 * earningOpenSentence, plain functions that map every state to a WorkerWire sentence plus a
 * refusal flag. A refusal tints the footnote NoticeOrange; anything else passes a null tint. Idle
 * states map to null, so no footnote is drawn.
 */
/** One arrow-less stat row: a left label + a right value. */
@Composable
private fun StatRow(label: String, value: String, tint: Color?) {
    // The row fills the width so the label's weight can claim all leftover space. Top alignment
    // keeps a label that wraps to several lines level with the value's first line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) makes the label absorb the free width, which pushes the value flush against
        // the right edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Keeps at least a 12dp gap between the label and the value even when the label wraps.
        Spacer(Modifier.width(12.dp))
        // A null tint falls back to the theme's onSurface colour, so callers pass a colour only to
        // highlight a value.
        Text(
            text = value,
            color = tint ?: MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The "Call me …" control + its state line. The action is one-tap/one-shot (no params), so no
 * dialog. The state line under it is the observable `Rebind` result.
 */
@Composable
private fun RebindRow(rebind: WorkerModel.Rebind, onRebind: () -> Unit) {
    OutlinedButton(
        // One-tap/one-shot. Disabled while a request is in flight (Asking/Waiting)
        // so a double-tap can't fire two requests.
        onClick = onRebind,
        modifier = Modifier.testTag("tai-worker-rebind-action"),
        enabled = rebind !is WorkerModel.Rebind.Asking && rebind !is WorkerModel.Rebind.Waiting,
    ) {
        Text(WorkerWire.rebindActionLabel())
    }
    // The pair is destructured as (text, refusal). A null result (Idle) skips the footnote
    // entirely.
    rebindSentence(rebind)?.let { (text, refusal) ->
        Footnote(
            text,
            if (refusal) NoticeOrange else null,
            "tai-worker-rebind-state",
        )
    }
}

/** The observable result of one rebind ask → the sentence + whether it reads as a refusal (notice orange). */
fun rebindSentence(rebind: WorkerModel.Rebind): Pair<String, Boolean>? {
    // Short alias so each branch below stays on one line.
    val s = WorkerWire
    // The when has no else branch, so adding a new Rebind variant will not compile until it is
    // mapped here.
    return when (rebind) {
        WorkerModel.Rebind.Idle -> null
        WorkerModel.Rebind.Asking -> s.rebindAskingSentence() to false
        is WorkerModel.Rebind.Waiting -> s.rebindWaitingSentence(rebind.windowSecs) to false
        WorkerModel.Rebind.Done -> s.rebindDoneSentence() to false
        // From Rejected onward every outcome is flagged as a refusal and is tinted orange.
        WorkerModel.Rebind.Rejected -> s.rebindRejectedSentence() to true
        WorkerModel.Rebind.Expired -> s.rebindExpiredSentence() to true
        WorkerModel.Rebind.Forgotten -> s.rebindForgottenSentence() to true
        WorkerModel.Rebind.SaveFailed -> s.rebindSaveFailedSentence() to true
        WorkerModel.Rebind.BondGone -> s.rebindBondGoneSentence() to true
        WorkerModel.Rebind.Unreachable -> s.rebindUnreachableSentence() to true
        is WorkerModel.Rebind.Refused -> s.rebindRefusalSentence(rebind.code) to true
    }
}

/**
 * The "Set up earning" control + its state line. The line maps straight off the observable
 * `EarningOpen` state + carries the channel's capacity on open.
 */
@Composable
private fun SetUpEarningRow(open: WorkerModel.EarningOpen, onSetUpEarning: () -> Unit) {
    // Unlike the rebind button, enablement reads a single inFlight flag rather than matching
    // specific states.
    OutlinedButton(
        onClick = onSetUpEarning,
        modifier = Modifier.testTag("tai-worker-set-up-earning-action"),
        // Disabled only while the request is in flight.
        enabled = !open.inFlight,
    ) {
        Text(WorkerWire.setUpEarningActionLabel())
    }
    earningOpenSentence(open)?.let { (text, refusal) ->
        Footnote(
            text,
            if (refusal) NoticeOrange else null,
            "tai-worker-earning-open-state",
        )
    }
}

/**
 * The observable result of one earning-open ask → the sentence + whether it reads as a refusal
 * (notice orange).
 */
fun earningOpenSentence(open: WorkerModel.EarningOpen): Pair<String, Boolean>? {
    val s = WorkerWire
    // The when is exhaustive in the same way, so every EarningOpen variant must be mapped here.
    return when (open) {
        WorkerModel.EarningOpen.Idle -> null
        // The non-refusal states run from Asking to Open. Satoshi amounts pass through
        // WorkerRender.grouped before reaching the sentence. Pending and Opening switch to a
        // "stalled" sentence when polling is false.
        WorkerModel.EarningOpen.Asking -> s.earningOpenAskingSentence() to false
        is WorkerModel.EarningOpen.Waiting ->
            s.earningOpenWaitingSentence(open.windowSecs, WorkerRender.grouped(open.localSat), WorkerRender.grouped(open.pushSat)) to false
        is WorkerModel.EarningOpen.Pending ->
            (if (open.polling) s.earningOpenPendingSentence() else s.earningOpenPendingStalledSentence()) to false
        is WorkerModel.EarningOpen.Opening ->
            (if (open.polling) s.earningOpenOpeningSentence(open.confirmations, open.needed)
            else s.earningOpenOpeningStalledSentence(open.confirmations, open.needed)) to false
        is WorkerModel.EarningOpen.Open ->
            s.earningOpenOpenSentence(WorkerRender.grouped(open.capacitySat), WorkerRender.grouped(open.inboundSat)) to false
        // Every branch from here down is a refusal. For Refused, have and need may be null; a null
        // stays null, and any other value is grouped before being passed on.
        WorkerModel.EarningOpen.Rejected -> s.earningOpenRejectedSentence() to true
        WorkerModel.EarningOpen.Expired -> s.earningOpenExpiredSentence() to true
        is WorkerModel.EarningOpen.Failed -> s.earningOpenFailedSentence(open.error) to true
        WorkerModel.EarningOpen.Forgotten -> s.earningOpenForgottenSentence() to true
        WorkerModel.EarningOpen.Unreachable -> s.earningOpenUnreachableSentence() to true
        WorkerModel.EarningOpen.CompanionOutdated -> s.earningOpenCompanionOutdatedSentence() to true
        WorkerModel.EarningOpen.UnknownAnswer -> s.earningOpenUnknownAnswerSentence() to true
        is WorkerModel.EarningOpen.Refused ->
            s.earningOpenRefusalSentence(open.code, open.have?.let(WorkerRender::grouped), open.need?.let(WorkerRender::grouped)) to true
    }
}

/** A small muted note under a section; [color] tints it and [tag] names it for tests. */
@Composable
private fun Footnote(text: String, color: Color? = null, tag: String? = null) {
    Text(
        text,
        color = color ?: MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
    )
}
