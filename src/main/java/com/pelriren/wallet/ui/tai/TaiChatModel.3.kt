package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletMoment
import com.pelriren.wallet.ui.tai.wallet.WalletMomentSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TaiChatModel(
    internal val scope: CoroutineScope,
    private val linkStore: TaiCompanionLinkStore,
    private val walletLane: WalletLaneModel,
    private val momentSession: WalletMomentSession,
    private val link: StateFlow<TaiCompanionLink?>,
    private var pickStore: TaiRoutePickStore,
) {

    /**
     * Null means no consent recorded; otherwise this holds the contract budget the user confirmed.
     */
    private var hekteConsentedBudgetSat: Long? = null
    /**
     * Set before the enable starts and cleared once it finishes.
     */
    private var momentEnableInFlight = false
    private val _input = MutableStateFlow("")
    private val _awaitingReply = MutableStateFlow(false)
    private val _walletMomentOffered = MutableStateFlow(false)
    internal val _digDeeperOffer = MutableStateFlow<DigDeeperOffer?>(null)
    internal val _hekteMomentOffered = MutableStateFlow(false)
    internal val _hekteMomentBudgetSat = MutableStateFlow<Long?>(null)
    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)
    internal val _preferredRoute = MutableStateFlow<String?>(null)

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
                walletLane.enabled.value,
                momentSession.declined,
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
            if (!walletLane.enableAndAwait()) return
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
        momentSession.markDeclined()
        scope.launch { sendAndAwait() }
    }

    /** What the on-device harness calls: the not-now act of the moment, driven to completion. */
    suspend fun walletMomentNotNowAndAwait() {
        if (!_walletMomentOffered.value) return
        _walletMomentOffered.value = false
        momentSession.markDeclined()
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
        scope.launch { pickStore.set(null) }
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

    // ── internals ─────────────────────────────────────────────────────────────────

    private class PendingTurn(
        val text: String,
        val system: String?,
        val history: List<TaiWireTurn>,
        val generation: Int,
        val walletCapability: WalletCapability?,
    )
}
