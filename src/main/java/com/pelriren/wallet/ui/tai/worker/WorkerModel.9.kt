package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.withCarriedCause
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.parseObject
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class WorkerModel(
    private val linkProvider: () -> TaiCompanionLink?,
    private val road: WorkerRoad,
    private val stores: WorkerStores,
    private val opSeq: OpSeqCounter,
    private val walletNodeId: suspend () -> String?,
    /**
     * Judges what became of a held push, given its invoice and the stored
     * payment hash.
     */
    private val fate: suspend (invoice: String, paymentHash: String) -> WorkerFate.Verdict,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val io: CoroutineDispatcher,
) {
    data class BindingMismatch(val boundNodeId: String, val walletNodeId: String)

    private var heldSettledThisRound = false
    private suspend fun judgeHeldFate(push: WorkerWire.HeldPush): WorkerFate.Verdict {
        // A body that does not parse, or lacks a string invoice, is treated as still in flight
        // rather than failing.
        val obj = parseObject(push.body) ?: return WorkerFate.Verdict.InFlight
        val invoice = WireNumbers.string(obj["invoice"]) ?: return WorkerFate.Verdict.InFlight
        val paymentHash = withContext(io) { stores.payout.heldPushPaymentHash() }
        return fate(invoice, paymentHash)
    }

    suspend fun pushEnvelopeAuthority(remainingMsat: Long): Boolean {
        // With no link there is nothing to push, and this counts as success.
        val link = linkProvider() ?: return true
        // No new push goes out until any held push is resolved; clock readings are clamped to zero
        // or above.
        if (!resolveHeldPush(link, now().coerceAtLeast(0L))) return false
        heldSettledThisRound = false
        val envState = withContext(io) { stores.envelope.authorityState() }
        // Without loaded state the backlog counts as 0.
        val backlog = withContext(io) { (_state.value as? State.Loaded)?.let { unsealedBacklogMsat(it.summary) } ?: 0L }
        // A stored payout refusal counts as a pending trigger for the spent high-water.
        val pending = withContext(io) { stores.payout.loadRefusal() != null }
        val authority = try {
            if (envState != null) {
                opSeq.mintAuthority(envState.grantedMsat, WorkerWire.spentHwForWire(
                    envState.grantedMsat,
                    envState.spentHwMsat,
                    backlog,
                    pending,
                    envState.baselinePending
                ))
            } else {
                opSeq.mintAuthority(remainingMsat, 0L)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _sideNote.value = "this phone couldn't seal what it was about to tell your Mac — nothing was sent, and it will try again.".withCarriedCause(e)
            return false
        }
        // The sequence is minted only after the authority succeeds, so a failed seal returns
        // without consuming a sequence number.
        val seq = try {
            opSeq.mintOpSeq()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            _sideNote.value = "this phone couldn't seal what it was about to tell your Mac — nothing was sent, and it will try again.".withCarriedCause(e)
            return false
        }
        val outcome = WorkerWire.push(
            road, link, seq, null, null, authority
        )
        settlePush(outcome, null, now().coerceAtLeast(0L))
        // settlePush sees every outcome, but only Accepted reports true.
        return outcome is WorkerWire.PushOutcome.Accepted
    }
}
