package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSeal
import com.pelriren.wallet.ui.tai.wallet.WalletRecord
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost
import java.util.ArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows one part of the class TaiChatModel: the code that switches to another
// conversation, forgets the bond and its pending offers, drops the transcript, caps the
// rolling history, and holds a few small nested value types. Members used here but declared
// in other parts of the class:
//   fun recomputeDisputeTappable()
//   fun adoptDisputePending(pending: DisputeTapPending?)
//   private fun mergeRestored(restored: List<TaiTurn>)
//   private fun clearMarketModelPin()
class TaiChatModel internal constructor(
    internal val scope: CoroutineScope,
    private val linkStore: TaiCompanionLinkStore,
    internal val digDeeperStore: DigDeeperStore,
    internal val disputeStore: DisputeTapStore,
    private val transcript: TaiTranscriptStore,
) {
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    val turns: StateFlow<List<TaiTurn>> = _turns

    private val _awaitingReply = MutableStateFlow(false)

    private val _provisional = MutableStateFlow<String?>(null)

    private val _walletMomentOffered = MutableStateFlow(false)

    internal val _digDeeperOffer = MutableStateFlow<DigDeeperOffer?>(null)

    internal val _digDeeperStatus = MutableStateFlow<String?>(null)

    private val _digDeeperConfirming = MutableStateFlow(false)

    internal val _hekteMomentOffered = MutableStateFlow(false)

    internal val _hekteMomentBudgetSat = MutableStateFlow<Long?>(null)

    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)

    internal val _disputeStatus = MutableStateFlow<String?>(null)

    private val _disputeConfirming = MutableStateFlow(false)

    private val _disputeFiled = MutableStateFlow(false)

    private val _transcriptRefusal = MutableStateFlow<String?>(null)

    private val transcriptBacklog = ArrayList<Pair<TaiTurn, String?>>()

    internal var disputeOwner = 0

    private var generation = 0

    private var digDeeperPoll: Job? = null

    private val _conversationId: MutableStateFlow<String?> = MutableStateFlow(null)

    /**
     * Starts already completed with null, so awaiting it before any burn returns at once with no
     * refusal.
     */
    private var transcriptBurn: Deferred<TaiTranscriptRefusal?> = CompletableDeferred(null)

    /**
     * Adopting the conversation already shown returns early, so its turns and dispute state are
     * not wiped.
     */
    suspend fun adoptConversation(id: String) {
        if (id == _conversationId.value) return
        _conversationId.value = id
        _turns.value = emptyList()
        _disputeOffer.value = null
        _disputeConfirming.value = false
        // A dispute already filed keeps its status sentence across the switch; otherwise the
        // status is cleared.
        _disputeStatus.value = if (_disputeFiled.value) "this answer is out for an independent check \u2014 the result lands here." else null
        recomputeDisputeTappable()
        // A refusal from activate is shown first; a refused load below overwrites it with its own
        // sentence.
        transcript.activate(id)?.let { _transcriptRefusal.value = it.sentence }
        when (val loaded = transcript.load(id)) {
            is TaiTranscriptLoad.Loaded -> mergeRestored(loaded.turns)
            is TaiTranscriptLoad.Refused -> _transcriptRefusal.value = loaded.refusal.sentence
            TaiTranscriptLoad.Empty -> Unit
        }
    }

    fun bondForgotten() {
        scope.launch { digDeeperStore.clearPending() }
        // PendingTurn records the generation it was built in; bumping it here means turns captured
        // earlier no longer match the current value.
        generation++
        _awaitingReply.value = false
        _provisional.value = null
        _walletMomentOffered.value = false
        _hekteMomentOffered.value = false
        _hekteMomentBudgetSat.value = null
        clearMarketModelPin()
        _digDeeperOffer.value = null
        _digDeeperStatus.value = null
        _digDeeperConfirming.value = false
        // Cancel before dropping the reference, since nulling the field alone does not stop the
        // job.
        digDeeperPoll?.cancel()
        digDeeperPoll = null
        // Bumped for the same reason as generation: dispute work tied to the old owner value no
        // longer matches.
        disputeOwner++
        _disputeOffer.value = null
        _disputeStatus.value = null
        _disputeConfirming.value = false
        adoptDisputePending(null)
        // Store clearing runs in launched coroutines, so it may finish after this returns; the
        // in-memory state above is already reset.
        scope.launch { disputeStore.clearPending() }
    }

    private fun dropTranscript() {
        _conversationId.value = null
        _transcriptRefusal.value = null
        transcriptBacklog.clear()
        // Saves only when the link still names a conversation, which avoids a rewrite when it is
        // already null.
        linkStore.current()?.takeIf { it.conversationId != null }?.let {
            linkStore.save(it.copy(conversationId = null))
        }
        // Kept so callers can await the burn; a refusal from burnAll is also shown as its
        // sentence.
        transcriptBurn = scope.async {
            transcript.burnAll()?.also { _transcriptRefusal.value = it.sentence }
        }
    }

    // Keeps the rolling history within 512 KiB by dropping the oldest turns, but always keeps at least one.
    private fun rollingCapped(turns: List<TaiTurn>): List<TaiTurn> {
        fun bytes(list: List<TaiTurn>) = list.sumOf { TaiMemoryModel.turnBytes(it) }
        var remaining = bytes(turns)
        if (remaining <= 524288) return turns
        val deque = ArrayDeque(turns)
        // Example: turns of 300, 200 and 100 KiB total 600 KiB, so the 300 KiB turn is dropped and
        // 300 KiB remain.
        while (remaining > 524288 && deque.size > 1) {
            remaining -= TaiMemoryModel.turnBytes(deque.removeFirst())
        }
        return deque.toList()
    }

    companion object {
        val BAD_SAVED_ADDRESS_REPLY: String = "that saved address doesn't look right \u2014 check it and try again."

        // Only the newest 4096 seals are kept.
        internal fun cappedSeals(seals: List<WalletLedgerSeal>): List<WalletLedgerSeal> {
            // Example: 5000 seals keep the last 4096, and the oldest 904 are dropped.
            if (seals.size <= 4096) return seals
            return seals.takeLast(4096)
        }
    }

    data class DigDeeperOffer(
        val turnId: String,
        val budgetSat: Long,
    )

    private class PendingTurn(
        val text: String,
        val system: String?,
        val history: List<TaiWireTurn>,
        val generation: Int,
        val walletCapability: WalletCapability?,
    )

    private class Reply(
        val text: String,
        val route: String?,
        val pickNote: String? = null,
        val search: TaiSearchTrail? = null,
        val webSearches: Long? = null,
        val cost: WalletTurnCost? = null,
        val wallet: WalletRecord? = null,
        val model: String? = null,
    )

}
