package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TaiChatModel internal constructor(
    private val scope: CoroutineScope,
    private val hireLane: HireLaneStore,
    private val linkStore: TaiCompanionLinkStore,
    private val client: TaiCompanionClient,
    private val envelopeGate: EnvelopeGate,
    private val digDeeperStore: DigDeeperStore,
    private val disputeStore: DisputeTapStore,
    private val nowEpochSeconds: () -> Long,
    private val _turns: MutableStateFlow<List<TaiTurn>>,
    private val link: StateFlow<TaiCompanionLink?>,
    private val _digDeeperOffer: MutableStateFlow<DigDeeperOffer?>,
    private val _digDeeperStatus: MutableStateFlow<String?>,
    private val _digDeeperConfirming: MutableStateFlow<Boolean>,
    private val _digDeeperPending: MutableStateFlow<DigDeeperPending?>,
    private val escalatedTurnIds: MutableSet<String>,
    private val _disputeStatus: MutableStateFlow<String?>,
) {

    // Compared before a dig-deeper result is applied, to drop results from an older conversation.
    private var generation = 0

    /** Shows the dispute outcome as one status line and clears the pending dispute, both in
     *  memory and in the dispute store. */
    fun disputeResult(outcome: DisputeOutcome) {
        adoptDisputePending(null)
        _disputeStatus.value = DisputeResultCopy.lines(outcome).joinToString(" ")
        // The in-memory state and status change at once. The stored pending dispute is cleared
        // later, in the scope.
        scope.launch { disputeStore.clearPending() }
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
            if (!hireLane.hireArmed.value) {
                _digDeeperOffer.value = null
                _digDeeperStatus.value = "hiring is off now — nothing was asked and nothing was " +
                    "spent. Turn it back on in Companion if you want tai to hire."
                return
            }
            // Re-read what the envelope has left; the ask never exceeds it.
            val remaining = TaiDigDeeperWire.budgetSat(envelopeGate.remainingMsat())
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
                digDeeperStore.recordAsked(offer.turnId)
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
                        digDeeperStore.savePending(pending)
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
}
