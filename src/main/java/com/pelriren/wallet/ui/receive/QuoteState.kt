package com.pelriren.wallet.ui.receive

import com.pelriren.wallet.engine.ReceiveQuote

/**
 * A receive quote together with the time it was created.
 */
data class QuoteState(
    val quote: ReceiveQuote,
    /** Creation time of the quote, in epoch seconds. */
    val createdAtEpochSeconds: Long,
)
