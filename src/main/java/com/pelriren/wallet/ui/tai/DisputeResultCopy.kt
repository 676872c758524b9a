/*
 * Turns a dispute outcome into the result card's two sentences: a verdict line, then a deposit
 * line, each chosen by matching the outcome's case.
 */
package com.pelriren.wallet.ui.tai

/**
 * What the result card says, as functions of the dispute's outcome.
 */
object DisputeResultCopy {

    /**
     * The Upheld text is built by TaiDisputeTapStrings from the refund amount; the Kept text is
     * fixed here.
     */
    fun verdictLine(outcome: DisputeOutcome): String = when (outcome) {
        is DisputeOutcome.Upheld -> TaiDisputeTapStrings.upheldLine(outcome.refundSats)
        is DisputeOutcome.Kept ->
            "The check found this answer acceptable, so the payment stands. You can ask for a better one anytime."
    }

    /**
     * For Kept, only receiptPublished changes the second sentence.
     */
    fun depositLine(outcome: DisputeOutcome): String = when (outcome) {
        is DisputeOutcome.Upheld -> "Your deposit is back."
        is DisputeOutcome.Kept ->
            if (outcome.receiptPublished) "Your deposit isn't coming back. Your companion published the receipt that settles it \u2014 its ledger has the trail."
            else "Your deposit isn't coming back. Your companion hasn't shown it settled yet \u2014 its ledger has the trail."
    }

    /**
     * Always two entries, verdict first.
     */
    fun lines(outcome: DisputeOutcome): List<String> =
        listOf(verdictLine(outcome), depositLine(outcome))
}
