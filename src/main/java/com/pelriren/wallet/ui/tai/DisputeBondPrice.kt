package com.pelriren.wallet.ui.tai

/**
 * The bond figure the card quotes: the audited bond when it is positive, otherwise nothing.
 */
object DisputeBondPrice {

    /**
     * A zero, negative or missing bond, or no audit, gives null.
     */
    fun cardFigure(audit: DisputeTapAudit?): Long? =
        audit?.bondSats?.takeIf { it > 0 }
}
