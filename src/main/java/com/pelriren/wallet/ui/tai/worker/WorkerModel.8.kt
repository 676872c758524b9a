package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.worker.WorkerFate.Verdict
import com.pelriren.wallet.ui.tai.worker.WorkerWire.PushOutcome
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WorkerModel(
    private val road: WorkerRoad,
    private val stores: WorkerStores,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val roleIsLaborPayer: () -> Boolean,
    private val _busy: MutableStateFlow<Boolean>,
    private val _statusLine: MutableStateFlow<String>,
    private val _tokenOrb: MutableStateFlow<TokenOrb>,
    private val _sideNote: MutableStateFlow<String>,
) {
    /** Age after which a held push without a carried invoice is released (one day). */
    private val HELD_RESOLVED_SPAN_SECS: Long = 24 * 60 * 60

    private var heldNoteShowing = false

    private var heldSettledThisRound = false

    /**
     * Returns true once the hold no longer needs attention: nothing held, released, settled, or a
     * re-push that was accepted or refused.
     */
    private suspend fun resolveHeldPush(link: TaiCompanionLink, nowSecs: Long): Boolean {
        // Nothing held means nothing to resolve, so any stale held note is cleared as well.
        val held = withContext(io) { stores.payout.heldPush() } ?: run { clearHeldNote(); return true }
        if (held.companionId != link.companionId) {
            // Sealed to a companion we no longer run — can never deliver.
            withContext(io) { stores.payout.releaseHeldPush() }
            return true
        }
        // No carried invoice: a marker that survived a whole day is released.
        // Carried invoice: always judged first, never released off age alone.
        if (!held.carriedInvoice && nowSecs - (withContext(io) { stores.payout.heldPushTs() } ?: 0L) >=
            HELD_RESOLVED_SPAN_SECS
        ) {
            // A missing timestamp counts as zero, so such a marker is always old enough. For
            // example, nowSecs 90000 minus 0 is at least 86400, so it is released.
            withContext(io) { stores.payout.releaseHeldPush() }
            clearHeldNote()
            return true
        }
        // Stays null without a carried invoice, so the unknown-fate flag passed to sayHeld is then
        // false.
        var fate: Verdict? = null
        if (held.carriedInvoice) {
            fate = judgeHeldFate(held)
            when (fate) {
                Verdict.Settled -> {
                    // The companion honoured it: release the hold and record the amount
                    // as a pushed mint.
                    withContext(io) {
                        stores.payout.releaseHeldPushAndRecordPushedMint(held.amountSat, nowSecs)
                    }
                    heldSettledThisRound = true
                    _sideNote.value = WorkerWire.heldSettledSentence(
                        WorkerRender.grouped(held.amountSat ?: 0L),
                    )
                    heldNoteShowing = true
                    return true
                }
                Verdict.ExpiredUnsettled -> {
                    withContext(io) { stores.payout.releaseHeldPush() }
                    clearHeldNote()
                    return true
                }
                // Neither verdict is final, so the push is sent again below.
                Verdict.InFlight, Verdict.Unknown -> Unit
            }
        }
        val outcome = WorkerWire.rePush(road, link, held)
        settlePush(outcome, held.amountSat, nowSecs)
        // A hold that may still be live is shown to the operator, flagging an unresolved
        // settlement and a carried invoice whose fate is unknown.
        if (outcome is PushOutcome.MaybeLive || outcome is PushOutcome.NoVerdict) {
            sayHeld(
                held.amountSat,
                nowSecs,
                (outcome as? PushOutcome.MaybeLive)?.unresolved == true,
                fate == Verdict.Unknown,
            )
        }
        // Every other outcome returns false, including MaybeLive and NoVerdict.
        return outcome is PushOutcome.Accepted || outcome is PushOutcome.Refused
    }

}
