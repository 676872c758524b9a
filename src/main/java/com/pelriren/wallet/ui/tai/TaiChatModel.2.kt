package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletCalendar
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSeal
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView
import com.pelriren.wallet.ui.tai.wallet.WalletMomentSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * View-model for the companion chat.
 */
class TaiChatModel(
    private val client: TaiCompanionClient,
    private val scope: CoroutineScope,
    private val linkStore: TaiCompanionLinkStore,
    private val nowEpochSeconds: () -> Long,
    private val idFactory: () -> String,
    pickStore: TaiRoutePickStore,
    /** On-device lane for wallet questions. */
    private val walletLane: WalletLaneModel,
    /** Reads the wallet ledger. */
    private val walletLedger: suspend () -> WalletLedgerView,
    /** The wallet moment of this session. */
    private val momentSession: WalletMomentSession,
    /** The calendar that dated answers are computed against. */
    private val walletCalendar: () -> WalletCalendar,
    /** The hire lane store. */
    private val hireLane: HireLaneStore,
    /** The gate for the outbound budget envelope. */
    private val envelopeGate: EnvelopeGate,
    /** The stored dig-deeper state. */
    private val digDeeperStore: DigDeeperStore,
    /** Poll interval, in seconds, for dig-deeper status checks. */
    private val digDeeperPollSecs: Long,
    /** Source for dispute taps. */
    private val disputeSource: DisputeTapSource,
    /** Files disputes. */
    private val disputeFiler: DisputeTapFiler,
    /** The stored dispute tap record. */
    private val disputeStore: DisputeTapStore,
    /** The local transcript of the chat. */
    private val transcript: TaiTranscriptStore,
    /** Mints a fresh conversation id. */
    private val conversationIdFactory: () -> String,
) {
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    val turns: StateFlow<List<TaiTurn>> = _turns.asStateFlow()

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input.asStateFlow()

    private val _awaitingReply = MutableStateFlow(false)
    val awaitingReply: StateFlow<Boolean> = _awaitingReply.asStateFlow()

    /** Provisional text for the pending reply, or null. */
    private val _provisional = MutableStateFlow<String?>(null)
    val provisional: StateFlow<String?> = _provisional.asStateFlow()

    val link: StateFlow<TaiCompanionLink> = linkStore.link

    /** The latest road mark, or null until one is set. */
    private val _roadMark = MutableStateFlow<TaiRoadMark?>(null)
    val roadMark: StateFlow<TaiRoadMark?> = _roadMark.asStateFlow()

    /** Ledger seals shown in this session. */
    private val _ledgerSeals = MutableStateFlow<List<WalletLedgerSeal>>(emptyList())
    val ledgerSeals: StateFlow<List<WalletLedgerSeal>> = _ledgerSeals.asStateFlow()

    /** Whether the wallet moment has been offered. */
    private val _walletMomentOffered = MutableStateFlow(false)
    val walletMomentOffered: StateFlow<Boolean> = _walletMomentOffered.asStateFlow()

    /** The dig-deeper offer on screen, or null when none is offered. */
    private val _digDeeperOffer = MutableStateFlow<DigDeeperOffer?>(null)
    val digDeeperOffer: StateFlow<DigDeeperOffer?> = _digDeeperOffer.asStateFlow()

    /** Status line of the last dig-deeper check, or null. */
    private val _digDeeperStatus = MutableStateFlow<String?>(null)
    val digDeeperStatus: StateFlow<String?> = _digDeeperStatus.asStateFlow()

    /** Whether a dig-deeper send waits for confirmation. */
    private val _digDeeperConfirming = MutableStateFlow(false)
    val digDeeperConfirming: StateFlow<Boolean> = _digDeeperConfirming.asStateFlow()

    /** The dig-deeper check still in flight, or null. */
    private val _digDeeperPending = MutableStateFlow<DigDeeperPending?>(null)
    val digDeeperPending: StateFlow<DigDeeperPending?> = _digDeeperPending.asStateFlow()

    /** Whether the provider market is reported alive. */
    private val _marketAlive = MutableStateFlow(false)
    val marketAlive: StateFlow<Boolean> = _marketAlive.asStateFlow()

    /** Whether the hekte moment has been offered this session. */
    private val _hekteMomentOffered = MutableStateFlow(false)
    val hekteMomentOffered: StateFlow<Boolean> = _hekteMomentOffered.asStateFlow()

    /** Budget, in sats, entered for the hekte moment, or null. */
    private val _hekteMomentBudgetSat = MutableStateFlow<Long?>(null)
    val hekteMomentBudgetSat: StateFlow<Long?> = _hekteMomentBudgetSat.asStateFlow()

    /** Ids of escalated turns. */
    private val escalatedTurnIds = mutableSetOf<String>()

    /** The dispute offer on screen, or null. */
    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)
    val disputeOffer: StateFlow<DisputeTapOffer?> = _disputeOffer.asStateFlow()

    /** Outcome line of the last dispute attempt, or null. */
    private val _disputeStatus = MutableStateFlow<String?>(null)
    val disputeStatus: StateFlow<String?> = _disputeStatus.asStateFlow()

    /** Whether a dispute filing waits for confirmation. */
    private val _disputeConfirming = MutableStateFlow(false)
    val disputeConfirming: StateFlow<Boolean> = _disputeConfirming.asStateFlow()

    /** Whether the dispute has been filed. */
    private val _disputeFiled = MutableStateFlow(false)
    val disputeFiled: StateFlow<Boolean> = _disputeFiled.asStateFlow()

    /** Ids of turns already tapped for a dispute. */
    private val tappedTurnIds = mutableSetOf<String>()

    /** Ids of turns tapped for a dispute, as a flow. */
    private val _disputeTapped = MutableStateFlow<Set<String>>(emptySet())

    /** The filed dispute awaiting its record, or null. */
    private val _disputePending = MutableStateFlow<DisputeTapPending?>(null)

    /** Ids of turns that can still be tapped for a dispute. */
    private val _disputeTappable = MutableStateFlow<Set<String>>(emptySet())
    val disputeTappable: StateFlow<Set<String>> = _disputeTappable.asStateFlow()

    /** Id of the current conversation, or null. */
    private val _conversationId = MutableStateFlow<String?>(null)
    val conversationId: StateFlow<String?> = _conversationId.asStateFlow()

    /** Reference of a stored refusal, or null. */
    private val _transcriptRefusal = MutableStateFlow<String?>(null)
    val transcriptRefusal: StateFlow<String?> = _transcriptRefusal.asStateFlow()

    /** True until the saved transcript has been restored. */
    private val _transcriptLoading = MutableStateFlow(true)
    val transcriptLoading: StateFlow<Boolean> = _transcriptLoading.asStateFlow()

    /** Turns held back from the transcript. */
    private val transcriptBacklog = ArrayList<Pair<TaiTurn, String>>()

    // The user's route and market model picks, read from [pickStore].
    private var pickStore: TaiRoutePickStore = pickStore
    private val _preferredRoute = MutableStateFlow<String?>(null)
    val preferredRoute: StateFlow<String?> = _preferredRoute.asStateFlow()
    private val _preferredMarketModel = MutableStateFlow<String?>(null)
    val preferredMarketModel: StateFlow<String?> = _preferredMarketModel.asStateFlow()
    /**
     * Launched while the object is still being built, so the restore starts before any collector
     * in the init block is launched; transcriptLoading starts true.
     */
    private var transcriptRestore: Job = scope.launch { restoreTranscript() }

    init {
        scope.launch {
            // The link is a StateFlow, so collecting it delivers the current link at once; the
            // dig-deeper status is therefore cleared at start and on every later link change.
            linkStore.link.collect { _digDeeperStatus.value = null }
        }
        // Runs after the preferred route and market model flows exist, because the property
        // initializers above this block run first.
        adoptPickStore(pickStore)
        scope.launch {
            digDeeperStore.marketAlive.collect { _marketAlive.value = it }
        }
        scope.launch {
            // A torn store hides any pending check: pending is published only while torn is false.
            combine(digDeeperStore.pending, digDeeperStore.torn) { pending, torn -> pending to torn }
                .collect { (pending, torn) -> _digDeeperPending.value = if (torn) null else pending }
        }
        scope.launch {
            // Only adds ids, so escalated ids build up for the life of this model and are never
            // removed here.
            digDeeperStore.asked.collect { asked -> escalatedTurnIds.addAll(asked) }
        }
        scope.launch {
            // The record value itself is ignored; combining it only makes each record change
            // republish the tapped ids.
            combine(disputeStore.record, disputeStore.unreadable) { record, unreadable -> record to unreadable }
                .collect { (_, unreadable) ->
                    if (unreadable) _disputePending.value = null
                    // Publishes a copy, so later changes to tappedTurnIds do not change the
                    // published value.
                    _disputeTapped.value = tappedTurnIds.toSet()
                }
        }
        scope.launch {
            // These flows serve only as triggers; their values are ignored and the tappable set is
            // recomputed whenever any of them emits.
            merge(
                _turns, _awaitingReply, _disputeOffer, _disputePending, _disputeTapped,
                _walletMomentOffered, _hekteMomentOffered, _digDeeperOffer, linkStore.link,
            ).collect {
                // Every current turn id minus those already tapped, e.g. turns a, b, c with b
                // tapped gives {a, c}. Tapped ids with no matching turn have no effect.
                _disputeTappable.value = _turns.value.map { it.id }.toSet() - tappedTurnIds
            }
        }
        scope.launch {
            // Disarming the hire lane drops the entered budget; arming again leaves it null until
            // a new budget is set.
            hireLane.hireArmed.collect { armed -> if (!armed) _hekteMomentBudgetSat.value = null }
        }
    }

}
