package com.pelriren.wallet.ui.tai.worker

/** Why the envelope refused a check, draw or refund, with the sentence it reads as. */
sealed interface EnvelopeRefusal {
    val sentence: String

    /** The stored book won't read. */
    data object BookUnreadable : EnvelopeRefusal {
        override val sentence: String get() = EnvelopeStore.ENVELOPE_UNREADABLE_SENTENCE
    }

    /** No grant stands. */
    data object NoEnvelope : EnvelopeRefusal {
        override val sentence: String get() =
            "tai has no spending envelope, so nothing was drawn — grant one here to let tai spend."
    }

    /** A zero or negative amount. */
    data object ZeroDraw : EnvelopeRefusal {
        override val sentence: String get() = "an amount of zero isn't a spend — nothing was drawn from the envelope."
    }

    /** More than the current window has left. */
    data class Exceeds(val amountMsat: Long, val remainingMsat: Long, val period: EnvelopePeriod) : EnvelopeRefusal {
        override val sentence: String get() =
            "tai's spend of ${EnvelopeRender.sats(amountMsat)} sats is more than the " +
                "${EnvelopeRender.sats(remainingMsat)} sats its envelope has left" +
                (if (period == EnvelopePeriod.PER_DAY) " today" else "") + " — nothing was drawn."
    }

    /** A refund names no draw in the book. */
    data object UnknownDraw : EnvelopeRefusal {
        override val sentence: String get() = "that refund names no draw in this envelope — nothing was returned."
    }

    /** The refunds against one draw would add up to more than it. */
    data object RefundExceedsDraw : EnvelopeRefusal {
        override val sentence: String get() = "that refund is more than the draw it returns — nothing was returned."
    }
}
