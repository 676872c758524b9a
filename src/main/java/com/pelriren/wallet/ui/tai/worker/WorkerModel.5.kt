package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.TaiCompanionLink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WorkerModel(private val stores: WorkerStores) {

    private val scope: CoroutineScope = MainScope()
    private val io: CoroutineDispatcher = Dispatchers.IO

    private val _earningOpen = MutableStateFlow<EarningOpen>(EarningOpen.Idle)

    /** A user-visible money-step note (payout or binding-pin refusal). */
    private val _sideNote = MutableStateFlow<String?>(null)

    /** Maps the companion's open reply onto the earning-open state. */
    private fun settleOpen(reply: WorkerWire.OpenReply) {
        _earningOpen.value = when (reply) {
            is WorkerWire.OpenReply.ConfirmOnCompanion -> EarningOpen.Waiting(reply.windowSecs, reply.localSat, reply.pushSat)
            is WorkerWire.OpenReply.Open -> EarningOpen.Open(reply.capacitySat, reply.inboundSat)
            is WorkerWire.OpenReply.AlreadyPending -> EarningOpen.Pending(reply.txid)
            is WorkerWire.OpenReply.Opening -> EarningOpen.Opening(reply.txid, reply.confirmations, reply.needed)
            WorkerWire.OpenReply.Rejected -> EarningOpen.Rejected
            WorkerWire.OpenReply.Expired -> EarningOpen.Expired
            is WorkerWire.OpenReply.Failed -> EarningOpen.Failed(reply.error)
            WorkerWire.OpenReply.Forgotten -> EarningOpen.Forgotten
            is WorkerWire.OpenReply.Refused -> EarningOpen.Refused(reply.code, reply.have, reply.need)
            WorkerWire.OpenReply.CompanionOutdated -> EarningOpen.CompanionOutdated
            WorkerWire.OpenReply.UnknownState -> EarningOpen.UnknownAnswer
            WorkerWire.OpenReply.NoAnswer -> EarningOpen.Unreachable
        }
    }

    /**
     * Single-flight money steps: skipped when another step is in flight. A stored payout or binding-pin
     * refusal is shown as a side note instead of sealing the envelope draws; the request is answered and
     * the authority pushed either way, with minting allowed only when no payout refusal exists.
     */
    private suspend fun moneySteps(summary: WorkerSummary, link: TaiCompanionLink, nodeId: String, fetchedAt: Long) {
        // The early return sits outside the try so a skipped caller never runs endMoneySteps and
        // releases a step another caller still holds.
        if (!Companion.beginMoneySteps()) return
        try {
            // The two loads run one after another off the main thread.
            val bookRefusal = withContext(io) { stores.payout.loadRefusal() }
            val pinRefusal = withContext(io) { stores.bindingPin.loadRefusal() }
            if (bookRefusal != null || pinRefusal != null) {
                // When both refusals exist, the payout refusal wins and the binding-pin one is not
                // shown.
                _sideNote.value = bookRefusal ?: pinRefusal
            } else {
                sealEnvelopeDraws(summary)
            }
            // Minting depends only on the payout refusal, so a binding-pin refusal alone still
            // lets minting proceed; the last argument is simply its inverse.
            answerRequestAndPushAuthority(summary, link, nodeId, fetchedAt, bookRefusal == null, bookRefusal != null)
        } finally {
            // Releasing in finally means a throwing load or seal cannot leave the gate held, which
            // would skip every later money step.
            Companion.endMoneySteps()
        }
    }
}
