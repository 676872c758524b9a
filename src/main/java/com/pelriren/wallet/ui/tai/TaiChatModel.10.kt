package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the chat state for one companion link. Each piece is a separate state flow, and a
 * generation counter keeps work started under an older pointer from writing into newer state.
 */
class TaiChatModel(
    private val scope: CoroutineScope,
    private val client: TaiCompanionClient,
    private val transcript: TaiTranscriptStore,
    private val linkStore: TaiCompanionLinkStore,
) {
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    private val _awaitingReply = MutableStateFlow(false)
    private val _provisional = MutableStateFlow<String?>(null)
    private val _roadMark = MutableStateFlow<TaiRoadMark?>(null)
    private val _conversationId = MutableStateFlow<String?>(null)
    private val _transcriptRefusal = MutableStateFlow<String?>(null)
    private val _preferredMarketModel = MutableStateFlow<String?>(null)
    private var transcriptRestore: Job? = null

    /**
     * Bumped whenever the pointer moves or resets. Work started under an older generation must not
     * write into the state of the newer one.
     */
    private var generation = 0

    /** Set while a status refresh is running, so at most one runs at a time. */
    private var statusRefreshInFlight = false

    /**
     * Snapshot of a turn at send time; its generation is checked before stream chunks touch shared
     * state.
     */
    private class PendingTurn(
        val text: String,
        val system: String?,
        val history: List<TaiWireTurn>,
        val generation: Int,
        val walletCapability: WalletCapability?,
    )

    private suspend fun performTurn(
        pending: PendingTurn,
        link: TaiCompanionLink,
        preferRoute: String?,
        marketModel: String? = null,
    ): TaiTurnOutcome {
        /**
         * A link that does not declare streaming gets one whole reply, with no provisional text
         * along the way.
         */
        if (!TaiStreamLaw.streamingDeclared(link)) {
            return client.turn(
                pending.text,
                pending.system,
                pending.history,
                link,
                preferRoute,
                pending.walletCapability,
                marketModel,
            )
        }
        return client.streamTurn(
            pending.text,
            pending.system,
            pending.history,
            link,
            preferRoute,
            { text ->
                // Only a turn of the current generation that is still awaited may grow the provisional text.
                if (pending.generation == generation && _awaitingReply.value) {
                    // The first chunk starts from an empty string, since provisional text is null
                    // between turns.
                    _provisional.update { (it ?: "") + text }
                }
            },
            {
                // Clearing is checked only against the generation, not the awaiting flag, so
                // provisional text still clears after the wait has ended.
                if (pending.generation == generation) {
                    _provisional.value = null
                }
            },
            pending.walletCapability,
            marketModel,
        )
    }

    /**
     * Exhausted counts as answered; a phone-side refusal yields no verdict at all.
     */
    private fun roadVerdictOf(outcome: TaiTurnOutcome): TaiRoadVerdict? = when (outcome) {
        is TaiTurnOutcome.Answered,
        is TaiTurnOutcome.Exhausted,
        -> TaiRoadVerdict.ANSWERED
        is TaiTurnOutcome.TimedOut -> TaiRoadVerdict.NO_ANSWER_YET
        is TaiTurnOutcome.BadReply -> TaiRoadVerdict.BAD_REPLY
        is TaiTurnOutcome.BondRefused -> TaiRoadVerdict.BOND_REFUSED
        is TaiTurnOutcome.Unreachable -> TaiRoadVerdict.UNREACHABLE
        is TaiTurnOutcome.PhoneRefused -> null
    }

    /** Refreshes the bond when the companion echoes a contract generation other than the link's. */
    private fun refreshOnGenerationMismatch(link: TaiCompanionLink, echoed: String?) {
        if (echoed == null || echoed == link.contractGeneration) return
        scope.launch { refreshBond() }
    }

    fun onSurfaceEntered() {
        scope.launch { refreshBond() }
    }

    /**
     * Returns at once, without waiting, if another refresh is already running.
     */
    suspend fun refreshBondAndAwait() {
        refreshBond()
    }

    private suspend fun refreshBond() {
        val link = linkStore.current() ?: return
        if (statusRefreshInFlight) return
        // Captured before the suspending status call, so a pointer move during it can be detected.
        val generation = this.generation
        statusRefreshInFlight = true
        try {
            // The finally block still clears the in-flight flag on this early return.
            if (TaiEndpointLaw.bondUrl(link, "/v2/session") == null) return
            when (val outcome = client.status(link)) {
                is TaiStatusOutcome.Refreshed -> {
                    if (generation != this.generation) return
                    val current = linkStore.current() ?: return
                    // Only save the refreshed link if the pointer still names the same companion.
                    if (current.endpoint != link.endpoint ||
                        current.companionStaticPub != link.companionStaticPub
                    ) {
                        return
                    }
                    linkStore.save(outcome.link)
                    val pinned = _preferredMarketModel.value
                    // A pinned market model that the refreshed link no longer lists is dropped.
                    if (pinned != null && !TaiPickLaw.marketModelRows(outcome.link).contains(pinned)) {
                        clearMarketModelPin()
                    }
                    _roadMark.value = TaiRoadMark(link.companionStaticPub, TaiRoadVerdict.ANSWERED)
                    scope.launch { observeMarket(outcome.link) }
                }
                is TaiStatusOutcome.Unavailable -> Unit
            }
        } finally {
            statusRefreshInFlight = false
        }
    }

    fun delete(turn: TaiTurn) {
        // The turn leaves the list even when there is no conversation to delete it from.
        _turns.value = _turns.value.filter { it.id != turn.id }
        val conv = _conversationId.value ?: return
        scope.launch {
            // Let a running transcript restore finish before deleting from the store.
            transcriptRestore?.join()
            val refusal = transcript.delete(conv, turn.id)
            if (refusal != null) {
                _transcriptRefusal.value = refusal.sentence
            }
        }
    }

    suspend fun deleteTurn(turnId: String) {
        // An unknown id changes nothing and never reaches the store.
        if (_turns.value.none { it.id == turnId }) return
        _turns.update { turns -> turns.filter { it.id != turnId } }
        val conv = _conversationId.value ?: return
        val refusal = transcript.delete(conv, turnId)
        if (refusal != null) {
            _transcriptRefusal.value = refusal.sentence
        }
    }
}
