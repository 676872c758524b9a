package com.pelriren.wallet.ui.tai.wallet

/**
 * An ordering for listing entries, by amount or by recency, with a
 * top-k count and the ceiling [MAX_K].
 */
data class WalletRank(
    /** The primary field to order by. */
    val by: By,
    /** True for descending (largest amount / most recent first). */
    val descending: Boolean,
    /** Number of top entries to return. */
    val k: Int,
) {
    /**
     * Wire strings are what callers match on; renaming one makes previously stored values no
     * longer parse.
     */
    enum class By(val wire: String) {
        AMOUNT("amount"),
        TS("ts");

        companion object {
            /**
             * Case-sensitive exact match; unknown input yields null, not a default.
             */
            fun fromWire(raw: String): By? = entries.firstOrNull { it.wire == raw }
        }
    }

    companion object {
        /** Hard ceiling on top-k. */
        const val MAX_K = 10
    }
}
