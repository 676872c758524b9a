package com.pelriren.wallet.ui.tai.wallet

/**
 * One pipeline step. A scoped query becomes [Query]; inline quantitative
 * steps are the sibling shapes [Share] and [Compare].
 */
sealed interface WalletStep {
    val id: String

    /** A query step carrying exactly one [WalletSourceQuery]; its id is the query's. */
    data class Query(val query: WalletSourceQuery) : WalletStep {
        /**
         * Derived, not stored, so a Query step's id always matches its query's id and cannot drift
         * from it.
         */
        override val id: String get() = query.id
    }

    /** Inline share step: [part] vs [whole]. */
    data class Share(override val id: String, val part: String, val whole: String) : WalletStep

    /** Inline compare step: [a] vs [b]; treated as the same within [sameWithinPct] percent. */
    data class Compare(override val id: String, val a: String, val b: String, val sameWithinPct: Double) : WalletStep
}
