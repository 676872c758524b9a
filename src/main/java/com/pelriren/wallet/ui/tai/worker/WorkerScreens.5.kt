/*
 * Renders the "tai worked" block from a WorkerModel.State and a set of flags the caller supplies.
 * It keeps no state of its own. A state other than Loaded draws one footnote. Loaded draws stat
 * rows from the summary, then the shared defect lines, then one sentence that explains an open
 * pay-out request. That sentence comes from the first flag that holds, in priority order. The
 * onRebind and onSetUpEarning callbacks only pass through to the action rows placed under the
 * lines that need them.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelriren.money.sanitizedChatText
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerCopy

/**
 * Colors every footnote that warns: each state that leaves counts unavailable, each defect line
 * flagged as a defect, each pay-out problem and the side note.
 */
private val NoticeOrange = Color(0xFFE8710A)

/**
 * Used only for the Earned value, and only when earnedSat is positive.
 */
private val ArrivedGreen = Color(0xFF1E8E3E)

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
                                earningOpen = earningOpen,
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
