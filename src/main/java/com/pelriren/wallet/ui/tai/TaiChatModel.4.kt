package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRoute
import com.pelriren.money.TaiRouteLabel
import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TaiChatModel(
    private val linkStore: TaiCompanionLinkStore,
    // The model's own lifetime: confirm taps and the dispute timers run here.
    private val scope: CoroutineScope,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1_000L },
    // The shared hire lane. Armed = the dig-deeper offer can be honoured.
    private val hireLane: HireLaneStore,
    // The tap-session envelope; dig-deeper's budget is its remainder.
    private val envelopeGate: EnvelopeGate,
    // Where each turn's dispute audit is read from.
    private val disputeSource: DisputeTapSource,
) {
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    private val _awaitingReply = MutableStateFlow(false)
    private val _walletMomentOffered = MutableStateFlow(false)
    private val _hekteMomentOffered = MutableStateFlow(false)

    // Whether the open market can currently take a hire.
    private val _marketAlive = MutableStateFlow(false)

    // The current pending dig-deeper offer — the turn to escalate, and the
    // hire's sat ceiling — or null.
    private val _digDeeperOffer = MutableStateFlow<DigDeeperOffer?>(null)

    // The latest dig-deeper verdict strip. Plain words only.
    private val _digDeeperStatus = MutableStateFlow<String?>(null)
    // The consent card's own latch, set the instant confirm fires, so two
    // overlapping confirm-taps can't both post the hire.
    private val _digDeeperConfirming = MutableStateFlow(false)
    // The dig-deeper hire in flight, or null.
    private val _digDeeperPending = MutableStateFlow<DigDeeperPending?>(null)
    // Turns already escalated this session.
    private val escalatedTurnIds = mutableSetOf<String>()
    // Once set, no turn offers dig-deeper again.
    private var digDeeperAskedTorn = false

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
                hireLane.hireArmed.value,
                TaiDigDeeperWire.budgetSat(
                    envelopeGate.remainingMsat(),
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
                envelopeGate.remainingMsat(),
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

    // The turn a dispute-tap is priced for, and the bond figure. Drives the
    // consent card; null when no card is open.
    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)

    // The latest dispute-tap verdict strip (plain words). A fresh open
    // clears it.
    private val _disputeStatus = MutableStateFlow<String?>(null)

    // In-flight latch — the double-tap guard for the dispute confirm.
    private val _disputeConfirming = MutableStateFlow(false)

    // True while a dispute filing is pending.
    private val _disputeFiled = MutableStateFlow(false)
    // Turns a dispute was tapped against this session.
    private val tappedTurnIds = mutableSetOf<String>()
    // Once set, no turn offers the dispute tap again.
    private var disputeBookTorn = false
    // The pending dispute filing, or null.
    private val _disputePending = MutableStateFlow<DisputeTapPending?>(null)
    // Ids of the turns that can currently show the dispute tap.
    private val _disputeTappable = MutableStateFlow<Set<String>>(emptySet())

    // The expiry countdown for the currently pending dispute (null ⇒ none).
    private var disputeExpiry: Job? = null

    // Wakes at the soonest open dispute window's close, so the tappable set
    // is recomputed when that window shuts.
    private var disputeWindowWake: Job? = null

    // The close the running wake is armed against.
    private var disputeWindowWakeAt: Long? = null

    // The close whose wake has already fired.
    private var disputeWindowWokeFor: Long? = null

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
        disputeExpiry = scope.launch {
            // With no audit or no close time, no expiry runs. The pending stays until something
            // adopts over it.
            val closesAt = disputeSource.auditFor(pending.answerEventId)?.windowClosesAtUnix
                ?: return@launch
            // The window may already have shut by the time this runs. Clamping to zero clears the
            // pending at once instead of passing a negative delay.
            delay((closesAt - nowEpochSeconds()).coerceAtLeast(0L) * 1_000L)
            // The pending is only cleared if it is still the one this countdown was started for. A
            // filing adopted in the meantime survives.
            if (_disputePending.value == pending) adoptDisputePending(null)
        }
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
}
