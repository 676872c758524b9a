package com.pelriren.wallet.ui.tai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class TaiChatModel(
    private val linkStore: TaiCompanionLinkStore,
    private val nowEpochSeconds: () -> Long,
    private val disputeSource: DisputeTapSource,
    private val disputeFiler: DisputeTapFiler,
    private val disputeStore: DisputeTapStore,
) {
    /** Owner of the current dispute flow; a tap that finishes under another owner leaves the state alone. */
    private var disputeOwner = 0

    private val link: StateFlow<TaiCompanionLink> = linkStore.link

    /** The pending dispute offer, or null once it has been sent, turned down or dropped. */
    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)

    /** A plain-language outcome line after a dispute tap. */
    private val _disputeStatus = MutableStateFlow<String?>(null)

    /** Whether a dispute confirmation is in flight. */
    private val _disputeConfirming = MutableStateFlow(false)

    /** The turn ids already sent for a check in this conversation, as shown to the UI. */
    private val _disputeTapped = MutableStateFlow<Set<String>>(emptySet())

    /** Turn ids tapped in this conversation; at most one check is sent per turn. */
    private val tappedTurnIds: MutableSet<String> = HashSet()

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
                disputeStore.recordFiled(offer.turnId, nowEpochSeconds() + 86_400L)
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
        disputeStore.release(turnId)
    }
}
