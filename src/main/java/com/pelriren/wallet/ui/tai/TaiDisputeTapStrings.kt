package com.pelriren.wallet.ui.tai

/** The words of the dispute result card that carry a figure. */
object TaiDisputeTapStrings {
    /** The upheld verdict, with the refund digit-grouped as on the hire card. */
    fun upheldLine(refundSats: Long): String =
        "The check found this answer wasn't acceptable, so the payment is refunded: " +
            "${TaiHireCardStrings.groupedSats(refundSats)} ${if (refundSats == 1L) "sat comes" else "sats come"} back to you."
}
