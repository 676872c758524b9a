package com.pelriren.wallet.ui.tai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class TaiChatModel(
    private val scope: CoroutineScope,
    private val linkStore: TaiCompanionLinkStore,
    private val nowEpochSeconds: () -> Long,
    private val digDeeperStore: DigDeeperStore,
) {
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())

    private var digDeeperPoll: Job? = null

    private var digDeeperSawRecord = false
    private val _digDeeperPending = MutableStateFlow<DigDeeperPending?>(null)
    private val _digDeeperStatus = MutableStateFlow<String?>(null)

    // Turns whose hire is out but not yet answered, mirrored into the durable
    // store. Best-effort — a failed store call must never break the hire flow
    // it annotates.
    private val escalatedTurnIds = mutableSetOf<String>()
    private suspend fun holdUncertainHire(turnId: String) {
        // The in-memory set is updated before the store call, so it holds even when the store
        // throws.
        escalatedTurnIds += turnId
        try {
            digDeeperStore.recordAsked(turnId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
        }
    }

    private suspend fun releaseUncertainHire(turnId: String) {
        escalatedTurnIds -= turnId
        try {
            digDeeperStore.releaseAsked(turnId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
        }
    }

    fun resumeDigDeeper(pending: DigDeeperPending) {
        // Only one poll runs at a time, so a second resume while polling does nothing.
        if (digDeeperPoll?.isActive == true) return
        // The record belongs to one companion link; it is never followed
        // through a different one.
        if (!pending.belongsTo(linkStore.current())) {
            _digDeeperStatus.value =
                "a hire was still out on a companion this phone no longer holds — it won't be followed here, and nothing more can move on it from this phone. That Mac's ledger has the trail."
            scope.launch { digDeeperStore.clearPending() }
            return
        }
        // Another tai turn already carries this escalation marker, so its answer arrived and there
        // is nothing left to poll for.
        if (escalationLanded(pending)) {
            dropLandedEscalation()
            return
        }
        escalatedTurnIds += pending.turnId
        bindEscalation(pending)
        _digDeeperStatus.value =
            "tai is hiring for your question — the deeper answer lands here when it's done."
        digDeeperPoll = scope.launch { pollDigDeeper(pending) }
    }

    private fun bindEscalation(pending: DigDeeperPending) {
        val turn = _turns.value.firstOrNull { it.id == pending.turnId } ?: return
        // An already-bound turn is neither rewritten nor persisted again.
        if (turn.escalation == pending.escalation) return
        val updated = turn.copy(escalation = pending.escalation)
        _turns.value = _turns.value.map { if (it.id == turn.id) updated else it }
        persist(updated)
    }

    /**
     * The asking turn itself never counts; only a different tai turn with the same marker does.
     */
    private fun escalationLanded(pending: DigDeeperPending): Boolean =
        _turns.value.any { turn ->
            turn.role == TaiRole.TAI && turn.id != pending.turnId &&
                turn.escalation == pending.escalation
        }

    private fun dropLandedEscalation() {
        digDeeperPoll?.cancel()
        digDeeperPoll = null
        _digDeeperPending.value = null
        _digDeeperStatus.value = null
        scope.launch {
            try {
                digDeeperStore.clearPending()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
            }
        }
    }

    private var digDeeperHealed = false

    private var transcriptRestored = false

    // After a transcript restore with no pending record, re-arms the poll for
    // the latest tai turn whose escalation never got its answer.
    fun healOrphanedEscalation() {
        // Healing runs at most once, only after a transcript restore, and never once a pending
        // record has been seen.
        if (digDeeperHealed || digDeeperSawRecord || !transcriptRestored) return
        if (_digDeeperPending.value != null) return
        if (digDeeperPoll?.isActive == true) return
        val bond = linkStore.current() ?: return
        // Reversed order makes this pick the newest unanswered escalation.
        val orphan = _turns.value.asReversed().firstOrNull { turn ->
            val escalation = turn.escalation ?: return@firstOrNull false
            // This record is only a probe for escalationLanded, which compares marker and turn id,
            // so its expiry is never read.
            turn.role == TaiRole.TAI && !escalationLanded(DigDeeperPending(
                escalation = escalation,
                turnId = turn.id,
                expiresAtEpochSeconds = 0L,
            ))
        } ?: return
        val marker = orphan.escalation ?: return
        digDeeperHealed = true
        // The window is 1800 seconds, which is 30 minutes from now.
        val pending = DigDeeperPending(
            escalation = marker,
            turnId = orphan.id,
            // Dig deeper's hire window: the original deadline is gone, so give
            // it a full window of patience.
            expiresAtEpochSeconds = nowEpochSeconds() + 1800L,
            // Bind the bond too, so the healed record belongs to the link it
            // was healed under.
            bondKey = TaiBondKey.of(bond),
        )
        _digDeeperPending.value = pending
        resumeDigDeeper(pending)
        // Persist immediately so the healed record survives a restart.
        scope.launch {
            try {
                digDeeperStore.savePending(pending)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
            }
        }
    }
}
