package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiHekteDisclosure
import com.pelriren.money.TaiRoute
import com.pelriren.money.TaiRouteLabel
import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletCalendar
import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wallet.WalletEngine
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSeal
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView
import com.pelriren.wallet.ui.tai.wallet.WalletMoment
import com.pelriren.wallet.ui.tai.wallet.WalletMomentSession
import com.pelriren.wallet.ui.tai.wallet.WalletProjections
import com.pelriren.wallet.ui.tai.wallet.WalletRecord
import com.pelriren.wallet.ui.tai.wallet.WalletSealList
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost
import com.pelriren.wallet.ui.tai.worker.WorkerSummary
import com.pelriren.wallet.ui.tai.worker.WorkerWire
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * State holder for the chat screen. Every collaborator except the client, link store, scope and
 * dig-deeper poll interval defaults to null or a built-in value. The default clock truncates
 * milliseconds to whole seconds, so 12_999 ms reads as 12. Clocks and id factories can be swapped
 * to fix time and ids.
 */
class TaiChatModel(
    private val client: TaiCompanionClient,
    private val linkStore: TaiCompanionLinkStore,
    internal val scope: CoroutineScope,
    /** The wallet-lane toggle read when a send's capability is frozen. */
    private val walletLane: WalletLaneModel? = null,
    /** The wallet moment of this session. */
    private val momentSession: WalletMomentSession? = null,
    /** The calendar handed to the wallet engine when a result is recorded. */
    private val walletCalendar: () -> WalletCalendar = { WalletCalendar.device() },
    /** Local ledger reads the wallet reconciliation is built against. */
    private val walletLedger: suspend () -> WalletLedgerView = UnloadedLedgerSnapshotProvider(),
    // The shared hire lane. Armed = the dig-deeper offer can be honoured.
    private val hireLane: HireLaneStore? = null,
    // The tap-session envelope; dig-deeper's budget is its remainder.
    private val envelopeGate: EnvelopeGate? = null,
    /** The stored dig-deeper state. */
    internal val digDeeperStore: DigDeeperStore? = null,
    digDeeperPollEverySeconds: Long,
    // Where each turn's dispute audit is read from.
    private val disputeSource: DisputeTapSource = DisputeTapSource.None,
    /** Files disputes. */
    private val disputeFiler: DisputeTapFiler = DisputeTapFiler.None,
    /** The stored dispute tap record. */
    internal val disputeStore: DisputeTapStore? = null,
    /** The local transcript of the chat. */
    private val transcript: TaiTranscriptStore? = null,
    /** Mints a fresh conversation id. */
    private val conversationIdFactory: () -> String = { UUID.randomUUID().toString() },
    internal val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    // Each state is kept in a private mutable flow and exposed as a read-only StateFlow, so the
    // public type gives callers no setter.
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    val turns: StateFlow<List<TaiTurn>> = _turns

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input

    /** The remembered facts sent with each turn; [TaiMemoryModel] installs its pinned texts here. */
    internal var pinnedFacts: () -> List<String> = { emptyList() }

    private val _awaitingReply = MutableStateFlow(false)
    val awaitingReply: StateFlow<Boolean> = _awaitingReply

    /** Provisional text for the pending reply, or null. */
    private val _provisional = MutableStateFlow<String?>(null)
    val provisional: StateFlow<String?> = _provisional

    // This passes through the store's own flow rather than holding a separate copy, so link
    // changes show here without any forwarding.
    val link: StateFlow<TaiCompanionLink?> = linkStore.link

    /** The most recent road verdict observed, minted with the companion key it was seen under. */
    private val _roadMark = MutableStateFlow<TaiRoadMark?>(null)
    val roadMark: StateFlow<TaiRoadMark?> = _roadMark

    /** Locally held wallet ledger seals, one per answered turn that carried a cost. */
    private val _ledgerSeals = MutableStateFlow<List<WalletLedgerSeal>>(emptyList())
    val ledgerSeals: StateFlow<List<WalletLedgerSeal>> = _ledgerSeals

    /** Whether the wallet moment has been offered. */
    private val _walletMomentOffered = MutableStateFlow(false)
    val walletMomentOffered: StateFlow<Boolean> = _walletMomentOffered
    /**
     * Set before the enable starts and cleared once it finishes.
     */
    private var momentEnableInFlight = false

    private var digDeeperPoll: Job? = null
    private var digDeeperHealed = false

    // Once set, no turn offers dig-deeper again.
    internal var digDeeperAskedTorn = false

    internal var digDeeperSawRecord = false

    // The poll interval never drops below one second.
    private val digDeeperPollSecs = digDeeperPollEverySeconds.coerceAtLeast(1L)

    // These flows are internal rather than private so code elsewhere in the module can set them
    // directly.
    internal val _digDeeperOffer = MutableStateFlow<DigDeeperOffer?>(null)
    val digDeeperOffer: StateFlow<DigDeeperOffer?> = _digDeeperOffer

    // The latest dig-deeper verdict strip. Plain words only.
    internal val _digDeeperStatus = MutableStateFlow<String?>(null)
    val digDeeperStatus: StateFlow<String?> = _digDeeperStatus

    // The consent card's own latch, set the instant confirm fires, so two
    // overlapping confirm-taps can't both post the hire.
    private val _digDeeperConfirming = MutableStateFlow(false)
    val digDeeperConfirming: StateFlow<Boolean> = _digDeeperConfirming

    // The dig-deeper hire in flight, or null.
    internal val _digDeeperPending = MutableStateFlow<DigDeeperPending?>(null)
    val digDeeperPending: StateFlow<DigDeeperPending?> = _digDeeperPending

    // Whether the open market can currently take a hire.
    internal val _marketAlive = MutableStateFlow(false)
    val marketAlive: StateFlow<Boolean> = _marketAlive

    /** Whether the hekte moment has been offered this session. */
    internal val _hekteMomentOffered = MutableStateFlow(false)
    val hekteMomentOffered: StateFlow<Boolean> = _hekteMomentOffered

    /** Budget, in sats, entered for the hekte moment, or null. */
    internal val _hekteMomentBudgetSat = MutableStateFlow<Long?>(null)
    val hekteMomentBudgetSat: StateFlow<Long?> = _hekteMomentBudgetSat

    /**
     * Null means no consent recorded; otherwise this holds the contract budget the user confirmed.
     */
    private var hekteConsentedBudgetSat: Long? = null

    // This is a plain mutable set, not a flow, so changing it emits nothing to collectors.
    internal val escalatedTurnIds: MutableSet<String> = mutableSetOf()

    // The turn a dispute-tap is priced for, and the bond figure. Drives the
    // consent card; null when no card is open.
    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)
    val disputeOffer: StateFlow<DisputeTapOffer?> = _disputeOffer

    // The latest dispute-tap verdict strip (plain words). A fresh open
    // clears it.
    internal val _disputeStatus = MutableStateFlow<String?>(null)
    val disputeStatus: StateFlow<String?> = _disputeStatus

    // In-flight latch — the double-tap guard for the dispute confirm.
    private val _disputeConfirming = MutableStateFlow(false)
    val disputeConfirming: StateFlow<Boolean> = _disputeConfirming

    // True while a dispute filing is pending.
    private val _disputeFiled = MutableStateFlow(false)
    val disputeFiled: StateFlow<Boolean> = _disputeFiled

    // Turns a dispute was tapped against this session.
    internal val tappedTurnIds: MutableSet<String> = mutableSetOf()
    // The set and the flow are separate objects; changing the set does not update the flow.
    internal val _disputeTapped = MutableStateFlow<Set<String>>(emptySet())
    // The pending dispute filing, or null.
    internal val _disputePending = MutableStateFlow<DisputeTapPending?>(null)

    // Ids of the turns that can currently show the dispute tap.
    private val _disputeTappable = MutableStateFlow<Set<String>>(emptySet())
    val disputeTappable: StateFlow<Set<String>> = _disputeTappable

    // Once set, no turn offers the dispute tap again.
    internal var disputeBookTorn = false
    // The expiry countdown for the currently pending dispute (null ⇒ none).
    internal var disputeExpiry: Job? = null
    /** Owner of the current dispute flow; a tap that finishes under another owner leaves the state alone. */
    internal var disputeOwner = 0
    // Wakes at the soonest open dispute window's close, so the tappable set
    // is recomputed when that window shuts.
    internal var disputeWindowWake: Job? = null
    // The close the running wake is armed against.
    private var disputeWindowWakeAt: Long? = null
    // The close whose wake has already fired.
    internal var disputeWindowWokeFor: Long? = null

    // No conversation is open until the restore adopts the stored one or a first sealed turn mints
    // one.
    private val _conversationId = MutableStateFlow<String?>(null)
    val conversationId: StateFlow<String?> = _conversationId

    /** Reference of a stored refusal, or null. */
    private val _transcriptRefusal = MutableStateFlow<String?>(null)
    val transcriptRefusal: StateFlow<String?> = _transcriptRefusal

    // True until the saved transcript has been restored.
    private val _transcriptLoading = MutableStateFlow(true)
    val transcriptLoading: StateFlow<Boolean> = _transcriptLoading

    // Turns waiting to be written to the transcript, each with its conversation id.
    private val transcriptBacklog = ArrayList<Pair<TaiTurn, String?>>()
    // Seals one turn at a time, so a turn never lands before one said earlier.
    private val sealing = Mutex()
    /**
     * Starts already completed with null, so awaiting it before any burn returns at once with no
     * refusal.
     */
    private var transcriptBurn: Deferred<TaiTranscriptRefusal?> = CompletableDeferred(null)
    private var transcriptRestored = false
    /**
     * Launched while the object is still being built, so the restore starts before any collector
     * in the init block is launched; transcriptLoading starts true.
     */
    internal var transcriptRestore: Job? = null

    internal val _preferredRoute = MutableStateFlow<String?>(null)
    val preferredRoute: StateFlow<String?> = _preferredRoute

    internal val _preferredMarketModel = MutableStateFlow<String?>(null)
    val preferredMarketModel: StateFlow<String?> = _preferredMarketModel

    // The user's route and market model picks, read from [pickStore].
    private var pickStore: TaiRoutePickStore? = null
    private var pickCollect: Job? = null
    private var pinCollect: Job? = null

    /** Bumped when the link changes; a reply from an older generation is discarded. */
    private var generation = 0
    /** Set while a status refresh is running, so at most one runs at a time. */
    private var statusRefreshInFlight = false


    init {
        // Launched first, so the restore starts before any collector below; transcriptLoading
        // starts true.
        transcriptRestore = scope.launch { restoreTranscript() }
        // A link carrying a conversation adopts it once the restore has landed.
        scope.launch { linkStore.link.collect(CompanionLinkCollector(this@TaiChatModel)) }
        digDeeperStore?.let { store ->
            // Null means nothing recorded yet, which leaves the market read as not alive.
            scope.launch { store.marketAlive.filterNotNull().collect(MarketAliveCollector(this@TaiChatModel)) }
            scope.launch { combine(store.pending, store.torn, DigDeeperPairing()).collect(DigDeeperTornCollector(this@TaiChatModel)) }
            // Only adds ids, so escalated ids build up for the life of this model and are never
            // removed here.
            scope.launch { store.asked.collect(EscalatedTurnIdsCollector(this@TaiChatModel)) }
        }
        disputeStore?.let { store ->
            scope.launch {
                combine(store.record, store.unreadable, DisputeTapRecordPairing())
                    .collect(DisputeTapCollector(this@TaiChatModel))
            }
        }
        scope.launch {
            // These flows serve only as triggers; their values are ignored and the tappable set is
            // recomputed whenever any of them emits.
            merge(
                _turns, _awaitingReply, _disputeOffer, _disputePending, _disputeTapped,
                _walletMomentOffered, _hekteMomentOffered, _digDeeperOffer, linkStore.link,
            ).collect(DisputeTappableRecomputer(this@TaiChatModel))
        }
        // Disarming the hire lane takes down a waiting hire offer.
        hireLane?.let { lane -> scope.launch { lane.hireArmed.collect(OfferShutoffCollector(this@TaiChatModel)) } }
    }

    /**
     * Sends the drafted message unless a moment card has to be settled first. The wallet-moment
     * card is checked first, then the Hekte hire moment; when either opens, the message waits
     * un-sent behind it. Returns whether the send actually happened — the card paths return
     * false, and the chat surface keeps the message in the box then.
     */
    suspend fun sendAndAwait(): Boolean {
        // Order: wallet card first, then the Hekte hire moment, then the actual send.
        if (offerWalletMomentIfDue()) return false
        // Sending past an open Hekte moment dismisses it without a hire.
        dismissHekteMomentWithoutHire()
        if (offerHekteMomentIfDue()) return false
        // With no input to take, nothing is sent and the caller keeps the draft.
        val pending = takeInput() ?: return false
        // The wallet flag is cleared only after a real send; the card paths above leave state for
        // their own actions.
        _walletMomentOffered.value = false
        deliver(pending)
        return true
    }

    /**
     * Decides from the current state whether this send should show the wallet-moment card instead
     * of sending. Returns whether the card was offered, so the caller holds the message un-sent
     * behind it.
     */
    private fun offerWalletMomentIfDue(): Boolean {
        // A blank draft never brings up the card.
        val text = _input.value.trim()
        if (text.isEmpty()) return false
        val link = linkStore.current()
        if (!WalletMoment.shouldOffer(
                text,
                link?.walletLaneContract,
                walletLane?.enabled?.value == true,
                momentSession?.declined == true,
                anyMoneyCardShowing(),
                _awaitingReply.value,
            )
        ) return false
        _walletMomentOffered.value = true
        return true
    }

    /** The moment's primary action: turn the lane on, then send the message that was waiting. */
    fun walletMomentEnable() {
        // The tap path and the harness share this flag, so only one enable runs at a time.
        if (!_walletMomentOffered.value || momentEnableInFlight) return
        momentEnableInFlight = true
        scope.launch { finishWalletMomentEnable() }
    }

    /** What the on-device harness calls: the enable act of the moment, driven to completion. */
    suspend fun walletMomentEnableAndAwait() {
        if (!_walletMomentOffered.value || momentEnableInFlight) return
        momentEnableInFlight = true
        finishWalletMomentEnable()
    }

    private suspend fun finishWalletMomentEnable() {
        try {
            if (walletLane?.enableAndAwait() != true) return
            // Only on success does the card close: a failed enable leaves the moment in front of
            // the user.
            _walletMomentOffered.value = false
            // The wallet card is cleared before re-entering the send because offerHekteMomentIfDue
            // returns false while any money card shows, so a still-set flag would skip the Hekte
            // check.
            sendAndAwait()
        } finally {
            // Cleared in finally so a failed, false or cancelled enable lets the user tap enable
            // again.
            momentEnableInFlight = false
        }
    }

    /** The escape hatch: records the decline and still sends the waiting message. */
    fun walletMomentNotNow() {
        if (!_walletMomentOffered.value) return
        // The decline is recorded before the send so the re-entered check already sees it.
        _walletMomentOffered.value = false
        momentSession?.markDeclined()
        scope.launch { sendAndAwait() }
    }

    /** What the on-device harness calls: the not-now act of the moment, driven to completion. */
    suspend fun walletMomentNotNowAndAwait() {
        if (!_walletMomentOffered.value) return
        _walletMomentOffered.value = false
        momentSession?.markDeclined()
        sendAndAwait()
    }

    /**
     * Shows the Hekte hire moment only when the route to send is the Hekte service, the user has
     * not already consented for it, and the contract carries a concrete budget. Returns whether
     * the moment was offered.
     */
    private fun offerHekteMomentIfDue(): Boolean {
        val pending = _input.value.trim()
        // An open money card, a pending reply or an empty draft rules the moment out.
        if (pending.isEmpty() || _awaitingReply.value || anyMoneyCardShowing()) return false
        val link = linkStore.current()
        val prefer = TaiPickLaw.preferRouteToSend(link, _preferredRoute.value, hektePickArmed(link)) ?: return false
        if (!TaiHekteRoute.isHekte(prefer)) return false
        if (hekteConsentHolds(link)) return false
        val budget = TaiHekteRoute.budgetSat(link) ?: return false
        // The budget is set before the offered flag, so the card has its amount when it appears.
        _hekteMomentBudgetSat.value = budget
        _hekteMomentOffered.value = true
        return true
    }

    /** Closes an open Hekte moment without a hire and drops the pick. */
    private fun dismissHekteMomentWithoutHire() {
        if (!_hekteMomentOffered.value) return
        _hekteMomentOffered.value = false
        _hekteMomentBudgetSat.value = null
        dropPickToUsualOrder()
    }

    /** Drops the route pick, both in memory and in the stored pick, and clears the market model pin. */
    private fun dropPickToUsualOrder() {
        // The in-memory pick is cleared at once so a send later in the same call sees no pick; the
        // stored pick is written in a separate coroutine that nothing waits on.
        _preferredRoute.value = null
        scope.launch { pickStore?.set(null) }
        clearMarketModelPin()
    }

    /**
     * The primary action: confirm the budget the contract carries, then send the message that was
     * waiting.
     */
    fun hekteMomentConfirm() {
        if (!takeHekteConfirm()) return
        scope.launch { sendAndAwait() }
    }

    /** What the on-device harness calls: the confirm act of the moment, driven to completion. */
    suspend fun hekteMomentConfirmAndAwait() {
        if (!takeHekteConfirm()) return
        sendAndAwait()
    }

    /**
     * The confirm act, shared by the tap path and the harness. Consent is recorded only when the
     * contract still carries the budget the user confirmed; without a contract budget the pick is
     * dropped. Returns whether the moment was open.
     */
    private fun takeHekteConfirm(): Boolean {
        if (!_hekteMomentOffered.value) return false
        val contractBudget = TaiHekteRoute.budgetSat(linkStore.current())
        val confirmed = _hekteMomentBudgetSat.value
        // Both fields are cleared before any branch, so every confirm closes the moment, whatever
        // the budget check finds.
        _hekteMomentOffered.value = false
        _hekteMomentBudgetSat.value = null
        // With no contract budget there is nothing to consent to, so the pick falls back to the
        // usual order.
        if (contractBudget == null) {
            dropPickToUsualOrder()
            return true
        }
        // If the contract budget changed since the offer (say 500 sat offered, 800 now), the
        // moment closes with no consent recorded and the pick kept, so the follow-up send checks
        // the moment again.
        if (confirmed == null || contractBudget != confirmed) return true
        hekteConsentedBudgetSat = contractBudget
        return true
    }

    /** Not now: drop the pick and send the waiting message without the Hekte route. */
    fun hekteMomentNotNow() {
        if (!takeHekteNotNow()) return
        scope.launch { sendAndAwait() }
    }

    /** What the on-device harness calls: the not-now act of the moment, driven to completion. */
    suspend fun hekteMomentNotNowAndAwait() {
        if (!takeHekteNotNow()) return
        sendAndAwait()
    }

    private fun takeHekteNotNow(): Boolean {
        if (!_hekteMomentOffered.value) return false
        _hekteMomentOffered.value = false
        _hekteMomentBudgetSat.value = null
        dropPickToUsualOrder()
        return true
    }

    /**
     * True while any money card occupies the chat surface: the wallet moment, the Hekte moment,
     * a dig-deeper offer or a dispute offer.
     */
    private fun anyMoneyCardShowing(): Boolean =
        _walletMomentOffered.value ||
            _hekteMomentOffered.value ||
            _digDeeperOffer.value != null ||
            _disputeOffer.value != null

    /** Whether the dig-deeper offer should show for this turn: a Tai answer
     * on a known, non-failure, non-market route, with no other money card
     * open, no wallet gate on the turn, a question before it to carry up, a
     * paired link, and the shared [DigDeeperGate] predicate agreeing. */
    fun canDigDeeper(turn: TaiTurn): Boolean {
        if (turn.role != TaiRole.TAI) return false
        // The wallet-moment, hekte and dispute cards own their turns: the
        // dig-deeper offer steps back until they settle.
        if (_walletMomentOffered.value || _hekteMomentOffered.value ||
            _disputeOffer.value != null) return false
        // A turn with no route never offers dig-deeper.
        val route = turn.route ?: return false
        // A failure route has no answer for a bigger hire to carry up.
        if (route in TaiRoute.failureLabels) return false
        // Market-derived answers contest through the dispute tap instead.
        if (TaiRoute.isMarketDerived(route)) return false
        // Only routes the shared label parse knows can be escalated.
        if (TaiRouteLabel.parse(route) == null) return false
        // A wallet-gated turn wants a top-up, not a bigger brain.
        if (turn.wallet != null) return false
        // The question this turn answered — the job the hire is asked to do.
        questionBefore(turn.id) ?: return false
        // The pair must be linked to mint an ask at all.
        linkStore.current() ?: return false
        // Armed lane, a budget from the envelope, a live market, no earlier
        // escalation of this turn, nothing already in flight, and not busy.
        if (!DigDeeperGate.shouldOffer(
                hireLane?.hireArmed?.value == true,
                TaiDigDeeperWire.budgetSat(
                    envelopeGate?.remainingMsat(),
                ) != null,
                _marketAlive.value,
                turn.escalation != null ||
                    turn.id in escalatedTurnIds || digDeeperAskedTorn,
                _digDeeperPending.value != null ||
                    _digDeeperOffer.value != null,
                _awaitingReply.value,
            )
        ) return false
        return true
    }

    /** Open the dig-deeper consent card for this turn, naming the hire's
     * budget before the user consents. Does nothing when the offer can't
     * open or no budget is available. */
    fun digDeeper(turn: TaiTurn) {
        // The offer is re-validated at open time, because lane, envelope or market may have
        // changed since the offer was drawn.
        if (_digDeeperOffer.value == null && canDigDeeper(turn)) {
            // The budget is re-read so the card names the figure current at open time. With no
            // budget, no card opens and the old status is kept.
            val budget = TaiDigDeeperWire.budgetSat(
                envelopeGate?.remainingMsat(),
            ) ?: return
            // A fresh card: drop the previous verdict strip so the
            // consent question stands clean.
            _digDeeperStatus.value = null
            // The card carries both the turn to escalate and the sat ceiling that consent is given
            // for.
            _digDeeperOffer.value = DigDeeperOffer(turn.id, budget)
        }
    }

    /** The consent tap on the dig-deeper card, fire-and-forget: the submit
     * runs on the model's own [scope], not the caller's. */
    fun digDeeperConfirm() {
        if (!takeDigDeeperLatch()) return
        scope.launch {
            finishDigDeeperSubmit()
        }
    }

    /** The dig-deeper consent tap, awaited until the submit has run. */
    suspend fun digDeeperConfirmAndAwait() {
        if (!takeDigDeeperLatch()) return
        finishDigDeeperSubmit()
    }

    // Takes the consent latch. Returns false when there is no card, or a
    // confirm is already in flight.
    private fun takeDigDeeperLatch(): Boolean {
        val offer = _digDeeperOffer.value
        // The check and set sit together so the fire-and-forget confirm and the awaited confirm
        // share one latch. Only the first of them posts.
        if (offer == null || _digDeeperConfirming.value) return false
        _digDeeperConfirming.value = true
        return true
    }

    /** Dismiss the dig-deeper card with no hire. Ignored while a confirm is
     * in flight. */
    fun digDeeperNotNow() {
        // During a confirm, dismissal is refused so the card can't vanish under a hire already
        // being posted.
        if (_digDeeperOffer.value != null && !_digDeeperConfirming.value) {
            _digDeeperOffer.value = null
            _digDeeperStatus.value = "no hire — the answer above stands as it is."
        }
    }

    // ─── The tap-to-dispute door ───────────────────────────────────────────

    /** Whether the dispute tap should show for this turn: a Tai answer, no
     * other money card open, a paired link, and the shared [DisputeTapGate]
     * predicate agreeing. */
    fun canDisputeTap(turn: TaiTurn): Boolean {
        if (turn.role != TaiRole.TAI) return false
        if (anyMoneyCardShowing()) return false
        if (linkStore.current() == null) return false
        val audit = disputeSource.auditFor(turn.id)
        return DisputeTapGate.shouldOffer(
            DisputeTapGate.isMarketAnswer(turn.route),
            DisputeBondPrice.cardFigure(audit) != null,
            DisputeTapWindow.isOpen(audit, nowEpochSeconds()),
            turn.id in tappedTurnIds || disputeBookTorn,
            _disputeFiled.value,
            _awaitingReply.value,
        )
    }

    // Recomputes which turns can show the dispute tap, and arms a wake for
    // the soonest still-open window close.
    internal fun recomputeDisputeTappable() {
        val now = nowEpochSeconds()
        // Insertion order keeps the tappable ids in turn order.
        val tappable = LinkedHashSet<String>()
        var soonestClose: Long? = null
        for (turn in _turns.value) {
            if (turn.role != TaiRole.TAI) continue
            // The soonest close is taken across every Tai turn, not just the tappable ones.
            val closesAt = disputeSource.auditFor(turn.id)?.windowClosesAtUnix
            if (closesAt != null && closesAt > now &&
                (soonestClose == null || closesAt < soonestClose)
            ) {
                soonestClose = closesAt
            }
            if (canDisputeTap(turn)) tappable += turn.id
        }
        // The set is published before any wake is armed, so callers see the current tappable set
        // even when the wake returns early.
        _disputeTappable.value = tappable
        val wakeAt = soonestClose
        // A close whose wake has already fired is never re-armed. Without this, a clock still
        // reading a second short of the close would keep launching zero-length wakes for the same
        // target.
        if (wakeAt != null && wakeAt != disputeWindowWokeFor) {
            // A wake already running for the same close stays as it is.
            val running = disputeWindowWake
            // Returning here keeps the running wake and skips the cancel below.
            if (running != null && running.isActive && disputeWindowWakeAt == wakeAt) return
            disputeWindowWake?.cancel()
            disputeWindowWakeAt = wakeAt
            disputeWindowWake = scope.launch {
                // The audit close is in epoch seconds and delay takes milliseconds. For example, a
                // close at 1_000 with now at 940 waits 60_000 ms. The value is never negative
                // here, because only closes later than now are kept.
                delay((wakeAt - now) * 1_000L)
                disputeWindowWokeFor = wakeAt
                recomputeDisputeTappable()
            }
            return
        }
        // No open window is left in the future, so no wake is needed.
        disputeWindowWake?.cancel()
        disputeWindowWake = null
    }

    // Adopts a pending dispute (or clears it with null), restarting its
    // expiry countdown.
    internal fun adoptDisputePending(pending: DisputeTapPending?) {
        _disputePending.value = pending
        // The filed flag mirrors the pending. It is what blocks further dispute taps through the
        // gate.
        _disputeFiled.value = pending != null
        // The old countdown is cancelled first, so its timer can't clear a pending adopted after
        // it.
        disputeExpiry?.cancel()
        disputeExpiry = null
        if (pending == null) return
        // The watcher clears the pending at its own expiry, if it is still the current one.
        disputeExpiry = scope.launch(block = DisputeTapPendingWatcher(pending, this))
    }

    /** Open the dispute consent card for this turn, priced from its audit.
     * Does nothing when the tap can't show or no bond figure is known. */
    fun disputeTap(turn: TaiTurn) {
        if (_disputeOffer.value == null && canDisputeTap(turn)) {
            // The bond figure is read from the audit again, so the card shows the amount at open
            // time. A null figure leaves no card.
            val amount = DisputeBondPrice.cardFigure(
                disputeSource.auditFor(turn.id),
            ) ?: return
            _disputeStatus.value = null
            _disputeOffer.value = DisputeTapOffer(turn.id, amount)
        }
    }

    /** The consent tap on the dispute card, fire-and-forget on the model's
     * own [scope]. */
    fun disputeTapConfirm() {
        if (!takeDisputeLatch()) return
        scope.launch {
            finishDisputeTap()
        }
    }

    /** The dispute consent tap, awaited until the filing has run. */
    suspend fun disputeTapConfirmAndAwait() {
        if (!takeDisputeLatch()) return
        finishDisputeTap()
    }

    // Takes the dispute consent latch. Returns false when there is no card,
    // or a confirm is already in flight.
    private fun takeDisputeLatch(): Boolean {
        // This is the same check-and-set as the dig-deeper latch. Both confirm variants go through
        // it.
        if (_disputeOffer.value == null || _disputeConfirming.value) return false
        _disputeConfirming.value = true
        return true
    }

    /** Dismiss the dispute card with no check. Ignored while a confirm is in
     * flight. */
    fun disputeTapNotNow() {
        if (_disputeOffer.value != null && !_disputeConfirming.value) {
            _disputeOffer.value = null
            _disputeStatus.value = "no check — the answer above stands as it is."
        }
    }

    /**
     * Files the pending offer with the companion and presents the outcome. Always clears
     * [_disputeConfirming] when it ends, however it ends.
     */
    private suspend fun finishDisputeTap() {
        // Captured before any suspension so that later checks can tell whether another flow has
        // taken over.
        val ownerAtStart = disputeOwner
        // Set once the turn is marked tapped and cleared once the outcome is shown: a
        // cancellation while it is set may have cut off a check that already went out.
        var tappedTurnId: String? = null
        try {
            // With no pending offer, the finally block still clears the confirming flag.
            val offer = _disputeOffer.value ?: return
            val link = linkStore.current()
            if (link == null) {
                _disputeOffer.value = null
                _disputeStatus.value =
                    "couldn't reach your companion to send this for a check — nothing was spent. Try again in a moment."
                return
            }

            // The check window may have closed since the offer was opened.
            val audit = disputeSource.auditFor(offer.turnId)
            if (!DisputeTapWindow.isOpen(audit, nowEpochSeconds())) {
                _disputeOffer.value = null
                _disputeStatus.value =
                    "this answer is past the day when it could be checked — nothing was asked and nothing was spent."
                return
            }

            // The deposit must still be the figure the user agreed to on the offer.
            val recopied = DisputeBondPrice.cardFigure(audit)
            if (recopied == null || recopied != offer.bondSats) {
                _disputeOffer.value = null
                _disputeStatus.value =
                    "the deposit for this check isn't the figure you agreed to any more " +
                        "— nothing was asked and nothing was spent. Open it again to see what stands now."
                return
            }

            // add returns false when the turn was already tapped, so a second confirmation for the
            // same turn sends nothing.
            if (!tappedTurnIds.add(offer.turnId)) {
                _disputeOffer.value = null
                _disputeStatus.value =
                    "this answer has already been sent for a check " +
                        "— nothing was sent twice and nothing more was spent."
                return
            }
            tappedTurnId = offer.turnId
            // A fresh immutable copy is published because StateFlow skips values equal to the
            // current one, and the mutable set itself must not leak.
            _disputeTapped.value = tappedTurnIds.toSet()

            // Note the filing with a one-day expiry before sending; if that write fails,
            // the tap is withdrawn and nothing is sent.
            try {
                // The expiry is one day ahead: at now = 1_000 it is 87_400.
                disputeStore?.recordFiled(offer.turnId, nowEpochSeconds() + 86_400L)
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancellation reaches the outer handler rather than being
                // treated as a failed write.
                throw cancelled
            } catch (failure: Throwable) {
                tappedTurnIds.remove(offer.turnId)
                _disputeTapped.value = tappedTurnIds.toSet()
                _disputeOffer.value = null
                _disputeStatus.value =
                    "this phone couldn't note the check down, so it wasn't sent " +
                        "— nothing was asked and nothing was spent. Try again in a moment."
                return
            }

            val verdict = try {
                disputeFiler.file(offer.turnId, offer.bondSats, link)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                // A failed send leaves the turn marked, because the check may already have gone
                // out. If another flow took ownership during the call, its state is left as it is.
                if (disputeOwner != ownerAtStart) return
                _disputeOffer.value = null
                _disputeStatus.value =
                    "your check was cut off before your companion answered — it may or may not have gone out. " +
                        "Nothing more will be sent for this answer; your companion's ledger has the trail."
                return
            }

            // The filer call suspends, so ownership is checked again before any state is written.
            if (disputeOwner != ownerAtStart) return

            _disputeOffer.value = null
            when (verdict) {
                is DisputeTapFiler.Verdict.Filed -> {
                    // Filed keeps the turn marked so it is never sent again. Clearing the local
                    // stops a later cancellation from overwriting this outcome.
                    tappedTurnId = null
                    _disputeStatus.value =
                        "this answer is out for an independent check — the result lands here."
                }
                is DisputeTapFiler.Verdict.NoDoor -> {
                    // The companion sent nothing, so the mark is released and the user can tap
                    // this turn again.
                    releaseDisputeTap(offer.turnId)
                    tappedTurnId = null
                    _disputeStatus.value =
                        "your companion can't send an answer for a check yet — nothing was asked and " +
                            "nothing was spent. It will be able to after its next update."
                }
                is DisputeTapFiler.Verdict.Unreachable -> {
                    releaseDisputeTap(offer.turnId)
                    tappedTurnId = null
                    _disputeStatus.value =
                        "couldn't reach your companion to send this for a check — nothing was spent. " +
                            "Try again in a moment."
                }
                is DisputeTapFiler.Verdict.Refused -> {
                    // The companion turned the check down, so the tap is released both locally
                    // and in the store, and the companion's own sentence is shown.
                    releaseDisputeTap(offer.turnId)
                    tappedTurnId = null
                    _disputeStatus.value = verdict.sentence
                }
            }
        } catch (cancelled: CancellationException) {
            // A cancellation is reported only while the turn is marked and no outcome has been
            // shown, and only if this flow still owns the dispute state. It is always rethrown so
            // the coroutine still ends as cancelled.
            if (tappedTurnId != null && disputeOwner == ownerAtStart) {
                _disputeOffer.value = null
                _disputeStatus.value =
                    "your check was cut off before your companion answered — it may or may not have gone out. " +
                        "Nothing more will be sent for this answer; your companion's ledger has the trail."
            }
            throw cancelled
        } finally {
            _disputeConfirming.value = false
        }
    }

    /** Un-marks the turn as tapped and drops its entry from the dispute store. */
    private suspend fun releaseDisputeTap(turnId: String) {
        tappedTurnIds.remove(turnId)
        _disputeTapped.value = tappedTurnIds.toSet()
        disputeStore?.release(turnId)
    }

    /** Shows the dispute outcome as one status line and clears the pending dispute, both in
     *  memory and in the dispute store. */
    fun disputeResult(outcome: DisputeOutcome) {
        adoptDisputePending(null)
        _disputeStatus.value = DisputeResultCopy.lines(outcome).joinToString(" ")
        // The in-memory state and status change at once. The stored pending dispute is cleared
        // later, in the scope.
        scope.launch { disputeStore?.clearPending() }
    }

    /**
     * Finishes the confirmed dig-deeper offer: re-checks the companion link, the hire switch and
     * the spending envelope, records the ask, sends the hire to the companion and reports the
     * verdict in the status line. The confirming flag is cleared on every way out.
     */
    private suspend fun finishDigDeeperSubmit() {
        try {
            val offer = _digDeeperOffer.value ?: return
            val link = linkStore.current()
            // The turn on screen and the question before it go into the hire ask.
            val place = _turns.value.firstOrNull { it.id == offer.turnId }
            val question = questionBefore(offer.turnId)
            // Missing link, turn or preceding question drops the offer silently, with no status
            // line.
            if (link == null || place == null || question == null) {
                _digDeeperOffer.value = null
                return
            }
            // Hiring may have been switched off since the offer was shown — then nothing is
            // asked and nothing is spent.
            if (hireLane?.hireArmed?.value != true) {
                _digDeeperOffer.value = null
                _digDeeperStatus.value = "hiring is off now — nothing was asked and nothing was " +
                    "spent. Turn it back on in Companion if you want tai to hire."
                return
            }
            // Re-read what the envelope has left; the ask never exceeds it.
            val remaining = TaiDigDeeperWire.budgetSat(envelopeGate?.remainingMsat())
            // A null budget means the envelope has nothing usable left, so the offer is dropped
            // before any turn is marked.
            if (remaining == null) {
                _digDeeperOffer.value = null
                _digDeeperStatus.value = "your spending envelope has nothing left to hire with — " +
                    "nothing was asked and nothing was spent."
                return
            }
            // For example, an offer of 500 sat with 300 sat left in the envelope asks for 300 sat.
            val budget = minOf(offer.budgetSat, remaining)
            val gen = generation

            // Mark the turn as escalated and record the ask before anything is sent.
            escalatedTurnIds += offer.turnId
            // If the store refuses the record, undo the mark and report that nothing was sent.
            try {
                digDeeperStore?.recordAsked(offer.turnId)
            } catch (error: CancellationException) {
                throw error
            } catch (failure: Throwable) {
                escalatedTurnIds -= offer.turnId
                _digDeeperOffer.value = null
                _digDeeperStatus.value = "this phone's secure store refused to seal the ask, " +
                    "so nothing left the device and nothing was spent. If your screen lock " +
                    "or fingerprint changed recently, pair with your Mac again."
                return
            }
            val verdict = client.digDeeper(question, place.text, budget, link)
            // A dropped result leaves the escalation mark and the recorded ask in place and keeps
            // the offer; only the confirming flag is reset, by the finally block.
            if (gen != generation) return // conversation changed under the wait: drop the result
            _digDeeperOffer.value = null
            when (verdict) {
                is TaiDigDeeperWire.SubmitVerdict.Digging -> {
                    val dug = place.copy(escalation = verdict.escalation)
                    _turns.value = _turns.value.map { if (it.id == offer.turnId) dug else it }
                    persist(dug)
                    val pending = DigDeeperPending(
                        verdict.escalation, offer.turnId,
                        nowEpochSeconds() + verdict.etaSecs,
                        TaiBondKey.of(link),
                    )
                    _digDeeperStatus.value = "tai is hiring for your question — the deeper " +
                        "answer lands here when it's done."
                    // Published before the save, so the screen shows the pending dig even when
                    // saving fails below.
                    _digDeeperPending.value = pending
                    // The dig is resumed here only when the pending record couldn't be saved.
                    try {
                        digDeeperStore?.savePending(pending)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (failure: Throwable) {
                        resumeDigDeeper(pending)
                    }
                }
                is TaiDigDeeperWire.SubmitVerdict.Refused -> {
                    // The companion answered with a refusal, so nothing is in doubt: release the
                    // turn and show its sentence unchanged.
                    releaseUncertainHire(offer.turnId)
                    _digDeeperStatus.value = verdict.sentence
                }
                TaiDigDeeperWire.SubmitVerdict.Unreachable -> {
                    // The companion was never reached: release the turn.
                    releaseUncertainHire(offer.turnId)
                    _digDeeperStatus.value = "couldn't reach your companion to start the hire — " +
                        "nothing was spent. Try again in a moment."
                }
                TaiDigDeeperWire.SubmitVerdict.BondRefused -> {
                    // The Mac didn't accept this phone: release the turn; pairing again is the
                    // way back.
                    releaseUncertainHire(offer.turnId)
                    _digDeeperStatus.value = "your Mac didn't accept this phone, so nothing was " +
                        "asked and nothing was spent — forget the companion here and pair again " +
                        "from the Companion door."
                }
                TaiDigDeeperWire.SubmitVerdict.PhoneRefused -> {
                    // The phone refused to seal the ask, so nothing was sent: release the turn.
                    releaseUncertainHire(offer.turnId)
                    _digDeeperStatus.value = "this phone's secure store refused to seal the ask, " +
                        "so nothing left the device and nothing was spent. If your screen lock " +
                        "or fingerprint changed recently, pair with your Mac again."
                }
                TaiDigDeeperWire.SubmitVerdict.BadReply -> {
                    // The reply couldn't be read, so the hire may have started: hold the turn.
                    holdUncertainHire(offer.turnId)
                    _digDeeperStatus.value =
                        "something answered at your companion's address, but not in a shape I " +
                            "could trust — I can't tell whether the hire started. Nothing more " +
                            "will be asked from this phone; your companion's ledger has the " +
                            "trail."
                }
                TaiDigDeeperWire.SubmitVerdict.TimedOut -> {
                    // The outcome is unknown: hold the turn rather than offer the fee again.
                    holdUncertainHire(offer.turnId)
                    _digDeeperStatus.value = "your companion didn't answer the hire in time — I " +
                        "can't tell whether it started. Nothing more will be asked from this " +
                        "phone; your companion's ledger has the trail."
                }
            }
        } finally {
            // Runs on every early return, on thrown errors and on cancellation, so the confirm
            // control never stays stuck.
            _digDeeperConfirming.value = false
        }
    }

    // Turns whose hire is out but not yet answered, mirrored into the durable
    // store. Best-effort — a failed store call must never break the hire flow
    // it annotates.
    private suspend fun holdUncertainHire(turnId: String) {
        // The in-memory set is updated before the store call, so it holds even when the store
        // throws.
        escalatedTurnIds += turnId
        try {
            digDeeperStore?.recordAsked(turnId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
        }
    }

    private suspend fun releaseUncertainHire(turnId: String) {
        escalatedTurnIds -= turnId
        try {
            digDeeperStore?.releaseAsked(turnId)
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
            scope.launch { digDeeperStore?.clearPending() }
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
                digDeeperStore?.clearPending()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
            }
        }
    }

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
                deadlineTs = 0L,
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
            deadlineTs = nowEpochSeconds() + 1800L,
            // Bind the bond too, so the healed record belongs to the link it
            // was healed under.
            bondKey = TaiBondKey.of(bond),
        )
        _digDeeperPending.value = pending
        resumeDigDeeper(pending)
        // Persist immediately so the healed record survives a restart.
        scope.launch {
            try {
                digDeeperStore?.savePending(pending)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
            }
        }
    }

    /** Polls the companion for the result of one pending hire until it settles,
     *  its deadline passes, or the link or the chat generation changes.
     */
    private suspend fun pollDigDeeper(pending: DigDeeperPending) {
        // Snapshot of the chat generation for this poll. The local name shadows the field, so
        // every `this.generation` comparison below checks whether a newer generation has taken
        // over since the poll started.
        val generation = this.generation

        // Appends the answer (only while the chat is still on this generation),
        // then drops the in-memory marker and clears the stored one.
        suspend fun finish(text: String, route: String?, status: String?, model: String? = null) {
            if (generation == this.generation) {
                run {
                    append(
                        role = TaiRole.TAI,
                        text = text,
                        route = route,
                        escalation = pending.escalation,
                        model = model,
                        hireNote = status,
                    )
                }
                _digDeeperStatus.value = null
            }
            // The in-memory marker is dropped even when the generation moved on, so a stale poll
            // never leaves a hire marked as pending.
            _digDeeperPending.value = null
            try {
                digDeeperStore?.clearPending()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Clearing the stored marker is best effort.
            }
        }

        while (true) {
            // Wall-clock cap: past the deadline the hire is given up.
            if (nowEpochSeconds() >= pending.deadlineTs) {
                finish(
                    "the deeper answer didn't arrive in time \u2014 no more money can move on it; your companion's ledger has the trail.",
                    "hire-lost",
                    null,
                    null,
                )
                return
            }
            // The hire belongs to the link it was placed against. One placed under a
            // link this phone no longer holds is not followed, and its stored marker clears.
            val staleLinkReason =
                "a hire was still out on a companion this phone no longer holds — it won't be followed here, and nothing more can move on it from this phone. That Mac's ledger has the trail."
            // Returns without clearing the stored marker or appending anything.
            if (generation != this.generation) return // a newer generation owns the chat now
            val link = linkStore.current()
            if (!pending.belongsTo(link)) {
                if (generation == this.generation) {
                    _digDeeperStatus.value = staleLinkReason
                }
                digDeeperStore?.clearPending()
                return
            }
            // With no link the verdict is null, and a null verdict falls through to the
            // wait-and-retry branch.
            val verdict = link?.let {
                client.digDeeperResult(pending.escalation, it)
            }
            when (verdict) {
                is TaiDigDeeperWire.PollVerdict.Done -> {
                    // Read before `finish`, so the notice reflects whether hiring was switched off
                    // while the hire was out.
                    val manualEnded = hireLane?.hireArmed?.value != true
                    // A hired answer whose route isn't market-derived is shown on the market route.
                    val earned = run {
                        verdict.hired != null && !TaiRoute.isMarketDerived(verdict.route)
                    }
                    // For example, a verdict with `hired` set and a route that `isMarketDerived`
                    // rejects is shown as "hekte:market". An unhired verdict keeps its own route.
                    val route = if (earned) "hekte:market" else verdict.route
                    finish(
                        verdict.text,
                        route,
                        TaiHiredCopy.note(verdict.fallback, verdict.hired),
                        verdict.hired?.model,
                    )
                    // This has to come after `finish`, because `finish` resets the status to null
                    // and would erase this notice.
                    if (manualEnded && generation == this.generation) {
                        _digDeeperStatus.value = "this answer was already paid for before hiring was switched off."
                    }
                    return
                }
                TaiDigDeeperWire.PollVerdict.Failed -> {
                    finish(
                        "I tried to dig deeper but couldn't \u2014 the market didn't take it and none of your answer routes could either. Nothing more will be spent on it.",
                        "routes-exhausted",
                        null,
                        null,
                    )
                    return
                }
                TaiDigDeeperWire.PollVerdict.Unknown -> {
                    // The companion no longer knows the hire: say so.
                    finish(
                        "I lost track of that hire — no more money can move on it, and " +
                            "your companion's ledger has the trail. Ask again if you like.",
                        "hire-lost",
                        null,
                        null,
                    )
                    return
                }
                // The Mac refused the follow-up: clear the stored marker and point
                // the user back to pairing.
                TaiDigDeeperWire.PollVerdict.Refused -> {
                    if (generation == this.generation) {
                        _digDeeperStatus.value =
                            "the hire can't be followed from this phone any more — your Mac " +
                                "didn't accept it. Pair again from the Companion door. No more " +
                                "money can move on it here, and that Mac's ledger has the trail."
                    }
                    digDeeperStore?.clearPending()
                    return
                }
                // Still digging, or no verdict this poll: wait and poll again.
                TaiDigDeeperWire.PollVerdict.Digging, null ->
                    Unit
            }
            // Converts seconds to the milliseconds `delay` expects. For example, 5 becomes 5000
            // ms.
            delay(digDeeperPollSecs * 1000)
        }
    }

    /** The text of the nearest user turn before the given turn, or null when
     *  the turn or such a user turn isn't there. */
    fun questionBefore(turnId: String): String? {
        val turns = _turns.value
        val idx = turns.indexOfFirst { it.id == turnId }
        if (idx < 0) return null
        // Walks backward from the turn just before the given one, so the nearest earlier user turn
        // wins.
        for (i in idx - 1 downTo 0) if (turns[i].role == TaiRole.USER) return turns[i].text
        return null
    }

    /** Asks the companion whether its worker is set up to buy from the market
     *  and records the answer; anything but a reply counts as no. */
    private suspend fun observeMarket(linkSnapshot: TaiCompanionLink) {
        val bough = when (
            val sealed = client.askSealed(WorkerWire.SUMMARY_PATH, WorkerWire.SUMMARY_BODY, linkSnapshot, timeoutSecs = WorkerWire.SUMMARY_TIMEOUT_SECS)
        ) {
            is SealedOutcome.Reply -> WorkerSummary.parse(sealed.reply.body)?.buyerConfigured
            else -> null // no reply: treat as not configured
        }
        // A null result (no reply or an unparsed summary) and an explicit false are both recorded
        // as not configured.
        digDeeperStore?.recordMarket(bough == true)
    }

    private class PendingTurn(
        val text: String,
        val system: String?,
        val history: List<TaiWireTurn>,
        /** The link generation at collect time — a stale finish MUST NOT append. */
        val generation: Int,
        /** The wallet-lane snapshot, frozen when the input was taken. */
        val walletCapability: WalletCapability?,
    )

    /** Phase one (synchronous): validate the input, commit the human turn, lock the wire,
     *  freeze the wallet snapshot. No suspension point → effectively atomic, so a double
     *  tap cannot send twice. */
    private fun takeInput(): PendingTurn? {
        val text = _input.value.trim()
        // Whitespace-only input, or input while a reply is still awaited, sends nothing and leaves
        // the input field as it was.
        if (text.isEmpty() || _awaitingReply.value) return null
        // The flag is raised before any other step, so a second call in the same frame sees it and
        // returns null.
        _awaitingReply.value = true
        _input.value = ""
        // The wire history is taken before the user turn is appended, so it excludes the text
        // being sent, which travels separately as the pending text.
        val wire = TaiCompanionWire.wireHistory(_turns.value)
        append(TaiRole.USER, text, null)
        return PendingTurn(
            text,
            TaiCompanionWire.systemPrompt(pinnedFacts()),
            wire,
            generation,
            WalletCapability.toSend(linkStore.current()?.walletLaneContract, walletLane?.enabled?.value == true),
        )
    }

    /** The awaiting flag and provisional line release on every exit path, as long as the
     *  link generation has not moved since the input was taken. */
    private suspend fun deliver(pending: PendingTurn) {
        try {
            val resolved = replyFor(pending)
            // A reply from an older link generation is dropped before anything is appended or
            // sealed; the finally block skips its release for the same reason.
            if (pending.generation != generation) return // link flipped mid-flight; discard
            _provisional.value = null
            val appendedTurn = append(
                TaiRole.TAI,
                resolved.text,
                resolved.route,
                resolved.pickNote,
                resolved.search,
                resolved.webSearches,
                resolved.cost,
                resolved.wallet,
                model = resolved.model,
            )
            // A turn that carried a cost is sealed into the local ledger, capped.
            val turnCost = resolved.cost
            // A null or empty cost produces no seal, so only turns that actually carried a cost
            // enter the ledger.
            if (turnCost != null && !turnCost.isEmpty()) {
                val sealed = WalletLedgerSeal(
                    appendedTurn.id,
                    appendedTurn.unixTime,
                    appendedTurn.route,
                    turnCost,
                )
                // The cap is applied on every add, so the list stays bounded however many costed
                // turns are answered.
                _ledgerSeals.value = cappedSeals(_ledgerSeals.value + sealed)
            }
        } finally {
            // When the generation has moved, the awaiting flag and provisional line are left
            // untouched, so a stale finish cannot unlock input for a newer link's turn.
            if (pending.generation == generation) {
                _awaitingReply.value = false
                _provisional.value = null
            }
        }
    }

    /**
     * Phase two (suspendable): sends the pending turn to the companion and maps every
     * outcome kind to the words stored as the answer.
     */
    private suspend fun replyFor(pending: PendingTurn): Reply {
        // With no saved link, nothing is sent and no road mark is recorded.
        val link = linkStore.current() ?: return Reply(
            "I'm not connected yet — answers arrive once a companion is paired. " +
                "Your message is kept in memory, sealed on this phone.",
            route = "not-connected",
        )
        // A saved address that yields no session URL is refused before anything is sent.
        if (TaiEndpointLaw.bondUrl(link, "/v2/session") == null) {
            // Refused locally with the same route as a secure-store refusal, before any request
            // leaves the phone.
            return Reply(
                BAD_SAVED_ADDRESS_REPLY, route = "phone-refused",
            )
        }
        // Both gates are told whether the Hekte pick is armed and its consent holds.
        val preferRoute = TaiPickLaw.preferRouteToSend(
            link, _preferredRoute.value, hektePickArmed(link) && hekteConsentHolds(link),
        )
        // This gate gets the same armed-and-consent flag as the route gate, so the route and
        // market model sent always agree on whether the Hekte pick may apply.
        val marketModel = TaiPickLaw.marketModelToSend(
            link,
            _preferredRoute.value,
            _preferredMarketModel.value,
            hektePickArmed(link) && hekteConsentHolds(link),
        )
        val outcome = performTurn(pending, link, preferRoute, marketModel)
        // The road mark records the verdict of any outcome that has one, with the
        // companion key it ran under.
        roadVerdictOf(outcome)?.let { _roadMark.value = TaiRoadMark(link.companionStaticPub, it) }

        // Every outcome kind maps to a reply, so the caller always has text to append even when
        // the turn failed.
        val answer = when (outcome) {
            is TaiTurnOutcome.Exhausted -> {
                // The Mac's echoed generation is checked even on a failed turn.
                refreshOnGenerationMismatch(link, outcome.contractGeneration)
                // Attempts are reported only for exhausted and answered outcomes; timeouts, bad
                // replies and refusals never reach the welcome allowance.
                TaiWelcomeAllowance.observe(outcome.attempts)
                val note = TaiPickCopy.exhaustedNote(preferRoute, outcome.pick)
                Reply(
                    TaiFailureCopy.text(outcome.attempts),
                    route = "routes-exhausted",
                    pickNote = note,
                )
            }
            is TaiTurnOutcome.TimedOut -> {
                // Launched on the model's scope so the timeout reply is returned without waiting
                // for the refresh.
                scope.launch { refreshBond() } // refresh the bond in the background
                Reply(
                    TaiFailureCopy.timedOutText(outcome.waitedSecs, outcome.declaredBudgetSecs),
                    route = "companion-no-answer",
                )
            }
            is TaiTurnOutcome.BadReply -> {
                // The outside-contract case means something other than the companion answered, so
                // the copy points at the network rather than at versions.
                val honest = if (outcome.outsideContract)
                    "Something answered at your companion's address, but it wasn't your " +
                        "companion speaking this app's wire — a proxy, a sign-in page on " +
                        "this network, a Mac still starting up, or a companion too old " +
                        "for this app. Nothing was accepted or refused; try again in a " +
                        "moment. Your message is kept."
                else
                    "Your companion answered, but not in a shape I could trust — it may " +
                        "be running a version this app doesn't understand. Updating the " +
                        "companion on your Mac, or this app, usually clears it. Your " +
                        "message is kept."
                Reply(
                    honest,
                    route = "companion-bad-reply",
                )
            }
            is TaiTurnOutcome.Unreachable -> {
                // As with a timeout, the refresh runs in the background; a refused bond gets no
                // refresh, since its reply asks the user to pair again.
                scope.launch { refreshBond() } // refresh the bond in the background
                Reply(
                    // A clock-skew sentence, when there is one, replaces the transport copy.
                    TaiRelayLaw.skewSentence(link)
                        ?: ("I couldn't reach your companion — check that it's running " +
                            "and that this phone can see its network. Your message is " +
                            "kept."),
                    route = "companion-unreachable",
                )
            }
            is TaiTurnOutcome.BondRefused -> Reply(
                "Your Mac didn't accept this phone — it no longer holds the pairing, or " +
                    "it was set up again. Forget the companion here, then pair again " +
                    "from the Companion door — I'll pick up where we left off. Your " +
                    "message is kept.",
                route = "companion-bond-refused",
            )
            is TaiTurnOutcome.PhoneRefused -> Reply(
                "I couldn't send that: this phone's secure store refused the message, so " +
                    "nothing left the device. If your screen lock or fingerprint changed " +
                    "recently, pair with your Mac again. Your message is kept.",
                route = "phone-refused",
            )
            is TaiTurnOutcome.Answered -> {
                // The Mac's echoed generation is compared with the stored one.
                refreshOnGenerationMismatch(link, outcome.contractGeneration)
                // A wallet answer on a market-derived route is refused whole; otherwise it
                // is recorded against the local ledger and seals.
                val walletElement = outcome.wallet
                val wallet = if (walletElement == null) {
                    null
                } else if (TaiRoute.isMarketDerived(outcome.route)) {
                    WalletEngine.refusedWhole(walletElement)
                } else {
                    // The ledger is read only when a wallet element arrived on a route that is not
                    // market-derived; refused or absent wallet answers never touch it.
                    val ledger = walletLedger()
                    val reconciliation = WalletProjections.tables(
                        WalletSealList(_ledgerSeals.value),
                        ledger,
                    )
                    // The capability was frozen at input time, so toggling the wallet lane while
                    // the turn is in flight does not change how this answer is recorded.
                    WalletEngine.record(
                        walletElement,
                        pending.text,
                        outcome.text,
                        reconciliation,
                        pending.walletCapability != null,
                        ledger.historyIsComplete(),
                        walletCalendar(),
                    )
                }
                // The model id crosses only on a market-derived route, through the sanitize gate.
                val model = if (TaiRoute.isMarketDerived(outcome.route)) TaiHekteDisclosure.sanitize(outcome.model) else null
                // The model stays null off market-derived routes, so the stored turn never carries
                // a model id there.
                TaiWelcomeAllowance.observe(outcome.attempts)
                Reply(outcome.text, outcome.route, TaiPickCopy.answeredNote(preferRoute, outcome.route, outcome.attempts, outcome.pick, marketModel, model),
                    search = outcome.search, webSearches = outcome.webSearches,
                    cost = TaiWelcomeFoot.stamped(outcome.cost, outcome.route, outcome.text),
                    wallet = wallet,
                    model = model)
            }
        }
        return answer
    }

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
            val refusal = transcript?.delete(conv, turn.id)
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
        val refusal = transcript?.delete(conv, turnId)
        if (refusal != null) {
            _transcriptRefusal.value = refusal.sentence
        }
    }

    /** Persist a sealed turn, targeted at [conversationId] if it's known. */
    private fun persist(sealed: TaiTurn, conversationId: String?) {
        if (!TaiTranscriptLaw.seals(sealed)) return
        if (!transcriptRestored) {
            // The turn keeps the conversation id it had when it was sealed, not whatever id is
            // open when the backlog is drained.
            transcriptBacklog += sealed to conversationId
            return
        }
        // Once the restore has finished, each sealed turn is written in its own coroutine; any
        // refusal from the store is kept as the visible refusal sentence.
        scope.launch { sealTurn(sealed, conversationId) }
    }

    private suspend fun sealTurn(sealed: TaiTurn, conversationId: String?) {
        sealing.withLock {
            val id = conversationId ?: ensureConversation()
            transcript?.append(id, sealed)?.let { _transcriptRefusal.value = it.sentence }
        }
    }

    /** The open conversation's id, minting and activating one on demand. */
    private suspend fun ensureConversation(): String =
        _conversationId.value ?: conversationIdFactory().also {
            // The id is stored before the suspending activate, so callers arriving during
            // activation reuse it instead of minting another.
            _conversationId.value = it
            transcript?.activate(it)?.let { refusal -> _transcriptRefusal.value = refusal.sentence }
        }

    /** The open conversation's id; mints one and activates it in the background when there is none. */
    fun conversationForNewBond(): String {
        _conversationId.value?.let { return it }
        val id = conversationIdFactory()
        _conversationId.value = id
        scope.launch {
            // activate only after the restore has finished
            transcriptRestore?.join()
            transcript?.activate(id)?.let { _transcriptRefusal.value = it.sentence }
        }
        return id
    }

    /**
     * Every kept conversation, sorted by id: the open one's turns come from memory, the rest
     * from disk. A refused transcript carries its refusal sentence in its own record.
     */
    suspend fun allConversations(): List<TaiConversationRecord> {
        transcriptRestore?.join()
        // Both values are read once before the disk loads suspend, so the open record shows a
        // single moment.
        val openId = _conversationId.value
        val openTurns = _turns.value
        val ids = buildSet {
            // The open id may not be on disk yet; the set removes the duplicate when it is.
            if (openId != null) add(openId)
            addAll(transcript?.conversationIds().orEmpty())
        }.sorted()
        return ids.map { id ->
            if (id == openId) return@map TaiConversationRecord(id, openTurns, null)
            when (val loaded = transcript?.load(id) ?: TaiTranscriptLoad.Empty) {
                is TaiTranscriptLoad.Loaded -> TaiConversationRecord(id, loaded.turns, null)
                is TaiTranscriptLoad.Refused -> TaiConversationRecord(id, emptyList(), loaded.refusal.sentence)
                TaiTranscriptLoad.Empty -> TaiConversationRecord(id, emptyList(), null)
            }
        }
    }

    /** The index's refusal sentence when the conversations can't be listed (null when they can). */
    suspend fun conversationsUnlistable(): String? {
        transcriptRestore?.join()
        return transcript?.indexRefusal()?.sentence
    }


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
        transcript?.activate(id)?.let { _transcriptRefusal.value = it.sentence }
        when (val loaded = transcript?.load(id) ?: TaiTranscriptLoad.Empty) {
            is TaiTranscriptLoad.Loaded -> mergeRestored(loaded.turns)
            is TaiTranscriptLoad.Refused -> _transcriptRefusal.value = loaded.refusal.sentence
            TaiTranscriptLoad.Empty -> Unit
        }
    }

    fun bondForgotten() {
        scope.launch { digDeeperStore?.clearPending() }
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
        scope.launch { disputeStore?.clearPending() }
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
            transcript?.burnAll()?.also { _transcriptRefusal.value = it.sentence }
        }
    }

    // Keeps the rolling history within 512 KiB by dropping the oldest turns, but always keeps at least one.
    private fun rollingCapped(turns: List<TaiTurn>): List<TaiTurn> {
        fun bytes(list: List<TaiTurn>) = list.sumOf { TaiMemoryModel.turnBytes(it) }
        var remaining = bytes(turns)
        if (remaining <= TaiMemoryModel.TRANSCRIPT_CAP_BYTES) return turns
        val deque = ArrayDeque(turns)
        // Example: turns of 300, 200 and 100 KiB total 600 KiB, so the 300 KiB turn is dropped and
        // 300 KiB remain.
        while (remaining > TaiMemoryModel.TRANSCRIPT_CAP_BYTES && deque.size > 1) {
            remaining -= TaiMemoryModel.turnBytes(deque.removeFirst())
        }
        return deque.toList()
    }

    fun setInput(text: String) {
        _input.value = text
    }

    /** The send tap, fire-and-forget on the model's own [scope]. */
    fun send() {
        scope.launch { sendAndAwait() }
    }

    /** Adds one turn to the transcript, within the rolling cap, and seals it. */
    private fun append(
        role: TaiRole,
        text: String,
        route: String?,
        pickNote: String? = null,
        search: TaiSearchTrail? = null,
        webSearches: Long? = null,
        cost: WalletTurnCost? = null,
        wallet: WalletRecord? = null,
        escalation: String? = null,
        hireNote: String? = null,
        model: String? = null,
    ): TaiTurn {
        val turn = TaiTurn(
            idFactory(), role, text, route, nowEpochSeconds(),
            pickNote, search, webSearches, cost, wallet, escalation, hireNote, model,
        )
        _turns.value = rollingCapped(_turns.value + turn)
        persist(turn)
        return turn
    }

    /** Seals a turn into the open conversation. */
    private fun persist(turn: TaiTurn) = persist(turn, _conversationId.value)

    /** Puts restored turns before the ones said since, skipping any already shown. */
    private fun mergeRestored(restored: List<TaiTurn>) {
        val shown = _turns.value
        val ids = shown.mapTo(HashSet()) { it.id }
        _turns.value = rollingCapped(restored.filter { it.id !in ids } + shown)
    }

    /**
     * Loads the active conversation at start, under anything said meanwhile, then seals the turns
     * that waited for it.
     */
    private suspend fun restoreTranscript() {
        try {
            when (val loaded = transcript?.restore() ?: TaiTranscriptLoad.Empty) {
                is TaiTranscriptLoad.Loaded -> {
                    val open = _conversationId.value
                    if (open == null || open == loaded.conversationId) {
                        _conversationId.value = loaded.conversationId
                        mergeRestored(loaded.turns)
                    }
                }
                is TaiTranscriptLoad.Refused -> _transcriptRefusal.value = loaded.refusal.sentence
                TaiTranscriptLoad.Empty -> Unit
            }
        } finally {
            transcriptRestored = true
            _transcriptLoading.value = false
        }
        val waiting = transcriptBacklog.toList()
        transcriptBacklog.clear()
        for ((turn, id) in waiting) sealTurn(turn, id)
        healOrphanedEscalation()
    }

    /** Drops the market model pin, in memory at once and in the stored pick. */
    private fun clearMarketModelPin() {
        _preferredMarketModel.value = null
        scope.launch { pickStore?.setMarketModel(null) }
    }

    /** Takes [store] as the durable pick and mirrors its route and market model here. */
    fun adoptPickStore(store: TaiRoutePickStore) {
        pickStore = store
        pickCollect?.cancel()
        pinCollect?.cancel()
        pickCollect = scope.launch(block = PickStoreRouteWatcher(store, this))
        pinCollect = scope.launch { collectPickStoreMarket(store) }
    }

    /** The picker's route, null for the usual order; kept in the pick store. */
    fun setPreferredRoute(label: String?) {
        _preferredRoute.value = label
        scope.launch { pickStore?.set(label) }
    }

    /** The picker's market model pin, null for none; kept in the pick store. */
    fun setPreferredMarketModel(model: String?) {
        _preferredMarketModel.value = model
        scope.launch { pickStore?.setMarketModel(model) }
    }

    /** Whether a Hekte pick may go out: the companion offers Hekte's road and [TaiHekteRoute.armed] holds. */
    fun hektePickArmed(link: TaiCompanionLink?): Boolean =
        TaiHekteRoute.offered(link) &&
            TaiHekteRoute.armed(hireLane?.hireArmed?.value == true, envelopeGate?.remainingMsat())

    /** Whether the user consented to the budget the companion declares now. */
    private fun hekteConsentHolds(link: TaiCompanionLink?): Boolean =
        hekteConsentedBudgetSat != null && hekteConsentedBudgetSat == TaiHekteRoute.budgetSat(link)

    /** Forgets the transcript: the turns on screen and every sealed conversation. */
    fun eraseAll() {
        _turns.value = emptyList()
        dropTranscript()
    }

    /** The refusal of the last transcript burn, or null once it burned. */
    suspend fun awaitTranscriptBurn(): TaiTranscriptRefusal? = transcriptBurn.await()

    companion object {
        const val BAD_REPLY_REPLY = "Your companion answered, but not in a shape I could trust \u2014 it may be running a version this app doesn't understand. Updating the companion on your Mac, or this app, usually clears it. Your message is kept."
        const val BOND_REFUSED_REPLY = "Your Mac didn't accept this phone \u2014 it no longer holds the pairing, or it was set up again. Forget the companion here, then pair again from the Companion door \u2014 I'll pick up where we left off. Your message is kept."
        /**
         * This is the cap used by cappedSeals.
         */
        const val MAX_LEDGER_SEALS = 4096
        const val NOT_CONNECTED_REPLY = "I'm not connected yet \u2014 answers arrive once a companion is paired. Your message is kept in memory, sealed on this phone."
        const val NOT_THE_COMPANION_REPLY = "Something answered at your companion's address, but it wasn't your companion speaking this app's wire \u2014 a proxy, a sign-in page on this network, a Mac still starting up, or a companion too old for this app. Nothing was accepted or refused; try again in a moment. Your message is kept."
        const val PHONE_REFUSED_REPLY = "I couldn't send that: this phone's secure store refused the message, so nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again. Your message is kept."
        const val UNREACHABLE_REPLY = "I couldn't reach your companion \u2014 check that it's running and that this phone can see its network. Your message is kept."

        val BAD_SAVED_ADDRESS_REPLY: String = "I couldn't send that \u2014 this companion's saved address doesn't look usable \u2014 forget the companion and pair it again. Nothing left the device. Your message is kept."

        /** Keeps only the newest [MAX_LEDGER_SEALS] seals. */
        internal fun cappedSeals(seals: List<WalletLedgerSeal>): List<WalletLedgerSeal> {
            // At or under the cap the input list is returned as is, with no copy.
            if (seals.size <= MAX_LEDGER_SEALS) {
                return seals
            }
            // takeLast keeps the tail of the list. With 5000 seals, the first 904 are dropped and
            // 4096 remain.
            return seals.takeLast(MAX_LEDGER_SEALS)
        }
    }

    data class DigDeeperOffer(
        val turnId: String,
        val budgetSat: Long,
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
