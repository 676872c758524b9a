package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.TaiCompanionLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Rebind and earning-channel setup flows: each one asks the wire for a reply,
// settles the shared state, then polls until the state leaves its waiting phase.
class WorkerModel(
    private val road: WorkerRoad,
    private val linkProvider: () -> TaiCompanionLink?,
    private val scope: CoroutineScope,
) {
    private var judgedNodeId: String? = null

    private val _rebind = MutableStateFlow<Rebind>(Rebind.Idle)
    val rebind: StateFlow<Rebind> = _rebind.asStateFlow()

    private val _earningOpen = MutableStateFlow<EarningOpen>(EarningOpen.Idle)

    suspend fun rebindAndAwait() {
        // Only one rebind runs at a time; a call made during Asking or Waiting returns without
        // effect.
        if (_rebind.value is Rebind.Asking || _rebind.value is Rebind.Waiting) return
        val link = linkProvider() ?: return
        val nodeId = judgedNodeId
        // A missing or malformed node id is refused before anything is sent on the wire.
        if (nodeId == null || !WorkerWire.looksLikeNodeId(nodeId)) {
            _rebind.value = Rebind.Refused("rebind_bad_node_id")
            return
        }
        _rebind.value = Rebind.Asking
        // A reply that arrives after the linked companion has changed is dropped without settling
        // state, so one device's answer is never applied to another's flow.
        fun stillSameDevice(): Boolean = linkProvider()?.companionId == link.companionId
        var first = WorkerWire.rebind(road, link, nodeId, false)
        if (!stillSameDevice()) return
        settleRebind(first, nodeId)
        // Poll every 5 s, at most windowSecs / 5 + 2 times for the first window seen.
        var windowSecs: Long? = null
        var polls = 0
        while (true) {
            val waiting = _rebind.value as? Rebind.Waiting ?: break
            // The poll budget is fixed by the first Waiting window seen, and later replies with a
            // different windowSecs do not extend it. A 60 s window gives 60 / 5 + 2 = 14 polls,
            // about 70 s.
            val window = windowSecs ?: waiting.windowSecs.also { windowSecs = it }
            if (polls >= window / 5L + 2L) {
                _rebind.value = Rebind.Expired
                break
            }
            delay(5000L)
            polls++
            first = WorkerWire.rebind(road, link, nodeId, true)
            if (!stillSameDevice()) return
            settleRebind(first, nodeId)
        }
        // Only a Done outcome triggers a refresh; every other end state stops here.
        if (_rebind.value != Rebind.Done) return
        refreshAndAwait()
    }

    private fun settleRebind(reply: WorkerWire.RebindReply, nodeId: String) {
        _rebind.value = when (reply) {
            is WorkerWire.RebindReply.ConfirmOnCompanion ->
                Rebind.Waiting(nodeId, reply.windowSecs)
            WorkerWire.RebindReply.AlreadyBound -> Rebind.Done
            WorkerWire.RebindReply.Rejected -> Rebind.Rejected
            WorkerWire.RebindReply.Expired -> Rebind.Expired
            WorkerWire.RebindReply.SaveFailed -> Rebind.SaveFailed
            WorkerWire.RebindReply.BondGone -> Rebind.BondGone
            WorkerWire.RebindReply.Forgotten -> Rebind.Forgotten
            is WorkerWire.RebindReply.Refused -> Rebind.Refused(reply.code)
            WorkerWire.RebindReply.NoAnswer -> Rebind.Unreachable
        }
    }

    fun setUpEarning() {
        scope.launch { setUpEarningAndAwait() }
    }

    suspend fun setUpEarningAndAwait() {
        if (_earningOpen.value.inFlight) return
        val link = linkProvider() ?: return
        _earningOpen.value = EarningOpen.Asking
        fun stillSameDevice(): Boolean = linkProvider()?.companionId == link.companionId
        var reply = WorkerWire.openEarningChannel(road, link, false)
        if (!stillSameDevice()) return
        settleOpen(reply)
        // Poll every 5 s: a companion window allows windowSecs / 5 + 2 polls,
        // pending or opening states allow 120 polls in total.
        var windowSecs: Long? = null
        var statusPolls = 0
        var windowPolls = 0
        while (true) {
            val state = _earningOpen.value
            // Any state other than Waiting, Pending or Opening ends the loop.
            when (state) {
                is EarningOpen.Waiting -> {
                    val window = windowSecs ?: state.windowSecs.also { windowSecs = it }
                    if (windowPolls >= window / 5L + 2L) {
                        _earningOpen.value = EarningOpen.Expired
                        break
                    }
                    windowPolls++
                }
                is EarningOpen.Pending -> {
                    if (statusPolls >= 120) {
                        // After 120 status polls, about 10 minutes, the state is kept but inFlight
                        // is cleared so a later call can start polling again.
                        _earningOpen.value = state.copy(inFlight = false)
                        break
                    }
                    statusPolls++
                }
                is EarningOpen.Opening -> {
                    if (statusPolls >= 120) {
                        _earningOpen.value = state.copy(inFlight = false)
                        break
                    }
                    statusPolls++
                }
                else -> break
            }
            delay(5000L)
            reply = WorkerWire.openEarningChannel(road, link, true)
            if (!stillSameDevice()) return
            settleOpen(reply)
        }
        if (_earningOpen.value is EarningOpen.Open) refreshAndAwait()
    }
}
