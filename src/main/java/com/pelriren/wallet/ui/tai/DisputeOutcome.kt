package com.pelriren.wallet.ui.tai

/**
 * How a dispute tap ended. Each side carries exactly the facts it can assert.
 */
sealed interface DisputeOutcome {

    /** The deposit stands; [receiptPublished] says whether the settling receipt was published. */
    data class Kept(val receiptPublished: Boolean) : DisputeOutcome

    /** The dispute was upheld and [refundSats] was refunded. */
    data class Upheld(val refundSats: Long) : DisputeOutcome
}
