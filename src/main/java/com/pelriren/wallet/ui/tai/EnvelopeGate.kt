package com.pelriren.wallet.ui.tai

/**
 * A cap on spending: the remaining envelope, and helpers that derive the spendable amount from it.
 */
interface EnvelopeGate {
    /**
     * The remaining envelope in msat: null = unknown, 0 = spent out, > 0 = funded.
     */
    fun remainingMsat(): Long?

    companion object {
        /**
         * Remaining minus the backlog (a negative backlog counts as 0), floored at 0. Null stays null.
         */
        fun lessBacklog(remainingMsat: Long?, backlogMsat: Long): Long? =
            remainingMsat?.let { (it - backlogMsat.coerceAtLeast(0L)).coerceAtLeast(0L) }

        /**
         * The spendable amount: null if the remaining amount is unknown, 0 while a baseline is pending, otherwise
         * [lessBacklog].
         */
        fun spendableMsat(remainingMsat: Long?, backlogMsat: Long, baselinePending: Boolean): Long? =
            if (remainingMsat == null) null
            else if (baselinePending) 0L
            else lessBacklog(remainingMsat, backlogMsat)
    }
}
