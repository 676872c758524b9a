package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.wallet.TaiLedgerCopy

/**
 * The glance's news lines, in a fixed order: the earning breaker, a held-up
 * payday, declared unpayability, won-but-unpaid jobs, jobs that ended without
 * a payout, then lost auctions.
 */
object WorkerGlanceLines {

    /**
     * tag is one of the constants below, one per kind of line.
     */
    data class Line(val text: String, val tag: String, val defect: Boolean)

    /**
     * The order of the adds is the display order. Each line appears only when its standing is
     * present or its count is positive. dayText runs only when pnlSince is non-null.
     */
    fun of(s: WorkerSummary, dayText: (Long) -> String = { TaiLedgerCopy.dayText(it) }): List<Line> = buildList {
        // Circuit breaker: earning is paused until the day is even.
        if (s.pnlBreakerStanding) {
            add(Line(
                text = WorkerGlanceCopy.pnlBreaker(s.pnlSince?.let(dayText)),
                tag = WorkerGlanceLines.PNL_BREAKER_TAG, defect = false))
        }
        // A held-up payday: the floor versus what is actually waiting.
        s.standingHeldPayday?.let { (held, floor) ->
            add(Line(
                text = WorkerGlanceCopy.heldPayday(WorkerRender.satsPhrase(floor), WorkerRender.satsPhrase(held)),
                tag = WorkerGlanceLines.HELD_PAYDAY_TAG, defect = false))
        }
        // Declared unpayability: the refused job count and its cause.
        s.standingUnpayable?.let { (jobs, cause) ->
            add(Line(
            text = WorkerGlanceCopy.unpayable(jobs, cause),
            tag = WorkerGlanceLines.UNPAYABLE_TAG, defect = false))
        }
        // Won jobs that were not paid: what was earned, then the unpaid wins
        // with their last known cause.
        s.standingUnpaidWins?.let { unpaidWins ->
            add(Line(
                text = WorkerGlanceCopy.wonAndEarned(s.wonJobs, WorkerRender.satsPhrase(s.earnedSat)),
                tag = WorkerGlanceLines.WON_EARNED_TAG, defect = false))
            // This is always paired with the won-and-earned line above it. It is the only line
            // flagged as a defect.
            add(Line(
                text = WorkerGlanceCopy.wonUnpaid(unpaidWins, s.lastWonUnpaidBy),
                tag = WorkerGlanceLines.WON_UNPAID_TAG, defect = true))
        }
        // A zero count adds no line, so an empty summary yields an empty list.
        if (s.jobsFailed > 0) {
            add(Line(
                text = WorkerGlanceCopy.endedWithoutPayout(s.jobsFailed),
                tag = WorkerGlanceLines.ENDED_UNPAID_TAG, defect = false))
        }
        if (s.offersLost > 0) {
            add(Line(
                text = WorkerGlanceCopy.lostAuctions(s.offersLost),
                tag = WorkerGlanceLines.LOST_AUCTIONS_TAG, defect = false))
        }
    }

    const val PNL_BREAKER_TAG = "tai-worker-pnl-breaker"
    const val WON_EARNED_TAG = "tai-worker-won-earned"
    const val WON_UNPAID_TAG = "tai-worker-won-unpaid"
    const val ENDED_UNPAID_TAG = "tai-worker-ended-unpaid"
    const val LOST_AUCTIONS_TAG = "tai-worker-lost-auctions"
    const val UNPAYABLE_TAG = "tai-worker-unpayable"
    const val HELD_PAYDAY_TAG = "tai-worker-held-payday"
}
