package com.pelriren.wallet.ui.tai.worker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WorkerModel(
    private val stores: WorkerStores,
) {
    private val scope: CoroutineScope
    private val io: CoroutineDispatcher
    private val _state: MutableStateFlow<State>
    private val _sideNote: MutableStateFlow<String?>

    private suspend fun sealEnvelopeDraws(summary: WorkerSummary) {
        // Carry the current drawn marks into the payout record before drawing.
        withContext(io) {
            // Copy the higher of the payout and sealed marks into the payout record, so it never
            // lags what the envelope has already sealed.
            val marks = drawnMarks()
            stores.payout.recordDrawnUsdTotal(marks.usd)
            stores.payout.recordDrawnHireMsatTotal(marks.hireMsat)
        }
        withContext(io) {
            stores.payout.recordSeenTotals(summary.spentUsdTotal, summary.hiredMsatTotal)
        }
        // A granted envelope needs its baseline before it can be drawn from.
        if (withContext(io) { stores.envelope.currentGrant() } != null &&
            withContext(io) { stores.envelope.fillPendingBaseline(stores.payout.seenBaseline()) } == null
        ) {
            _sideNote.value = "This envelope is set, but tai can't spend from it yet — this phone hasn't heard what tai's Mac has already spent, and starting the allowance without that would either give tai a second envelope or eat this one on old spending. It starts the moment the Mac answers."
            return
        }
        val marks = withContext(io) { drawnMarks() }
        val modelDraw = WorkerWire.drawDeltaMsat(summary.spentUsdTotal, marks.usd)
        val hireDraw = WorkerWire.hireDrawDeltaMsat(summary.hiredMsatTotal, marks.hireMsat)
        // Totals at or below the drawn marks mean nothing new to draw.
        if (modelDraw <= 0 && hireDraw <= 0) {
            return
        }
        // Without a grant nothing is drawn and the marks stay put, so these deltas remain in the
        // unsealed backlog for a later pass.
        if (withContext(io) { stores.envelope.currentGrant() } == null) {
            return
        }
        var note: String? = null
        if (modelDraw > 0) {
            when (
                val verdict = withContext(io) {
                    stores.envelope.draw(
                        modelDraw,
                        "tai's worker · model spend",
                        EnvelopeDebitKind.MODEL,
                        spentUsdTotal = summary.spentUsdTotal,
                    )
                }
            ) {
                is EnvelopeDrawVerdict.Drawn -> {
                    withContext(io) {
                        // The mark moves only after a successful draw, so a refused amount is
                        // offered again on the next pass instead of being lost.
                        stores.payout.recordDrawnUsdTotal(summary.spentUsdTotal)
                    }
                    note = null
                }

                is EnvelopeDrawVerdict.Refused -> note = verdict.refusal.sentence
            }
        }
        // Runs even when the model draw was refused, so hire spending is not held back by a model
        // refusal.
        if (hireDraw > 0) {
            when (
                val verdict = withContext(io) {
                    stores.envelope.draw(
                        hireDraw,
                        "tai hired another agent",
                        EnvelopeDebitKind.HIRE,
                        hiredMsatTotal = summary.hiredMsatTotal,
                    )
                }
            ) {
                is EnvelopeDrawVerdict.Drawn -> {
                    withContext(io) {
                        stores.payout.recordDrawnHireMsatTotal(summary.hiredMsatTotal)
                    }
                }

                is EnvelopeDrawVerdict.Refused -> {
                    // A hire refusal replaces any model refusal note and skips the final
                    // assignment below.
                    _sideNote.value = verdict.refusal.sentence
                    return
                }
            }
        }
        // Clears the side note when every attempted draw went through.
        _sideNote.value = note
    }

    /** What has already been drawn for this worker: the higher of the payout
     *  record and the envelope's sealed marks. */
    private fun drawnMarks(): DrawnMarks {
        val sealed = stores.envelope.sealedMarks()
        return DrawnMarks(
            usd = maxOf(stores.payout.drawnUsdTotal(), sealed.usdTotal ?: 0.0),
            hireMsat = maxOf(stores.payout.drawnHireMsatTotal(), sealed.hireMsatTotal ?: 0L),
        )
    }

    /** Unsealed backlog of the loaded summary, or 0 when nothing is loaded. */
    fun knownBacklogMsat(): Long =
        (_state.value as? State.Loaded)?.summary?.let { unsealedBacklogMsat(it) } ?: 0L

    private fun unsealedBacklogMsat(summary: WorkerSummary): Long {
        val marks = drawnMarks()
        return WorkerWire.unsealedBacklogMsat(
            spentUsd = summary.spentUsdTotal,
            drawnUsd = marks.usd,
            hiredMsat = summary.hiredMsatTotal,
            drawnHireMsat = marks.hireMsat,
        )
    }
}
