package com.pelriren.wallet.ui.tai.worker

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Settles payout push outcomes into the payout store and the shared side note; store calls always
 * run on the io dispatcher.
 */
class WorkerModel(
    private val stores: WorkerStores,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val _state: MutableStateFlow<State>,
    private val _sideNote: MutableStateFlow<String?>,
) {
    // True while the side note is the held-push note this model set.
    private var heldNoteShowing = false

    /** Settle a payout push from its outcome. `Accepted` releases the held push and records the
     * pushed mint; `Refused` releases it, records the failed mint and names the Mac's refusal;
     * `MaybeLive` holds the push (only when none is held yet) and says the held note; the remaining
     * outcomes only set a side note.
     *
     * `mintedHash` is bound to the held push on `MaybeLive` (null by default).
     */
    private suspend fun settlePush(outcome: WorkerWire.PushOutcome, pushedAmount: Long?, nowSecs: Long, mintedHash: String? = null) {
        // A quiet push's note is taken down before the outcome is settled.
        if (_sideNote.value in QUIET_PUSH_SENTENCES) _sideNote.value = null
        when (outcome) {
            WorkerWire.PushOutcome.Accepted -> {
                // paid: release the held push and record the pushed mint
                withContext(io) { stores.payout.releaseHeldPushAndRecordPushedMint(pushedAmount, nowSecs) }
                // Only a note this model set is cleared, so a note written by another path stays
                // after a paid push.
                clearHeldNote()
            }
            // the Mac refused: release the held push and record the failed mint
            is WorkerWire.PushOutcome.Refused -> {
                withContext(io) { stores.payout.releaseHeldPushAndRecordFailedMint(pushedAmount, nowSecs) }
                // The flag drops even when no sentence is written below, so a held note left
                // standing is no longer taken down by clearHeldNote.
                heldNoteShowing = false
                // Mac-authored refusal code → the curated sentence, named as a side note; a null code
                // is passed on as an empty one.
                if (pushedAmount != null) {
                    _sideNote.value = WorkerWire.refusalSentence(outcome.code ?: "", WorkerRender.grouped(pushedAmount))
                }
            }
            // AMBIGUOUS — record the held push from its handle, then say the held note.
            is WorkerWire.PushOutcome.MaybeLive -> {
                // SKIP if a held record already exists, so an existing hold is never overwritten.
                withContext(io) {
                    // The check and the hold run in one io block; the first hold wins, so a later
                    // MaybeLive keeps the original send time for the day-old test.
                    if (stores.payout.heldPush() == null) {
                        stores.payout.holdPush(outcome.held, nowSecs, mintedHash)
                    }
                }
                // Said even when a hold already existed, so the note reflects the stored send
                // time.
                sayHeld(pushedAmount, nowSecs, outcome.unresolved);
            }
            // The companion couldn't be reached: nothing was sent.
            WorkerWire.PushOutcome.NoAnswer ->
                _sideNote.value = "this phone couldn't reach tai's companion, so the payout request never left — nothing was sent, and it will try again when the Mac is back."
            // The Mac turned this phone away, or this phone's secure store refused to send:
            // either way nothing left the device.
            WorkerWire.PushOutcome.BondRefused ->
                _sideNote.value = "your Mac didn't accept this phone, so the payout request wasn't sent — nothing left this wallet. Pair again from the Mac and payouts start over."
            WorkerWire.PushOutcome.PhoneRefused ->
                _sideNote.value = "this phone's secure store refused to send the payout request — nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again."
            // Something answered, but not in a trustworthy shape: the payout wasn't confirmed.
            WorkerWire.PushOutcome.BadReply ->
                _sideNote.value = "something answered at your companion's address, but not in a shape this app could trust — the payout wasn't confirmed. It will try again."
        }
    }

    /** Say the held note for [pushedAmount] (falling back to the known payout request amount);
     * nothing is said when the amount isn't positive. `fateUnknown` wins, then a held push a day
     * old or older, then a fresh `unresolved` push (the `op_unresolved` refusal sentence), else the
     * held-push sentence. */
    private suspend fun sayHeld(pushedAmount: Long?, nowSecs: Long, unresolved: Boolean = false, fateUnknown: Boolean = false) {
        val amount = pushedAmount ?: knownPayoutRequestSat()
        // No loaded summary gives 0 here, so nothing is said and the flag is left as it was.
        if (amount <= 0L) return
        // A missing send time becomes 0, making the held push look a day old or older.
        val sentAt = withContext(io) { stores.payout.heldPushTs() } ?: 0L
        val grouped = WorkerRender.grouped(amount)
        val text = when {
            fateUnknown -> WorkerWire.heldFateUnknownSentence(grouped)
            // For example, held at 1000 and settled at 87400 gives 86400, which takes the past-day
            // sentence.
            nowSecs - sentAt >= 86400L -> WorkerWire.heldPastDaySentence(grouped)
            // A fresh unknown fate is phrased through refusalSentence("op_unresolved").
            unresolved -> WorkerWire.refusalSentence("op_unresolved", grouped)
            else -> WorkerWire.heldPushSentence(grouped)
        }
        _sideNote.value = text
        // Marks the note as ours so a later accepted push may clear it.
        heldNoteShowing = true
    }

    /** Drop the held note only if this model set it — another path's note is never stomped. */
    private fun clearHeldNote() {
        if (heldNoteShowing) {
            _sideNote.value = null
            heldNoteShowing = false
        }
    }

    /** The payout request amount of the loaded summary, else 0. */
    private fun knownPayoutRequestSat(): Long {
        val cur = _state.value
        return (cur as? State.Loaded)?.summary?.payoutRequestSat ?: 0L
    }

    companion object {
        // Side notes that a settled push takes down.
        private val QUIET_PUSH_SENTENCES = setOf<String>()
    }
}
