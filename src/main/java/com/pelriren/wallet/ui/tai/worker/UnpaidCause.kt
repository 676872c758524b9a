package com.pelriren.wallet.ui.tai.worker

/** Why an invoice went unpaid, keyed by its wire code. */
enum class UnpaidCause(val code: String) {
    NO_ROUTE("node_no_route"),
    NO_CAPACITY("node_no_capacity"),
    UNKNOWN("payability_unknown"),
    ESCROW_UNFUNDED("escrow_unfunded"),
    ;

    companion object {
        /**
         * An unrecognised or null code gives null, not UNKNOWN. Matching is exact.
         */
        fun fromCode(code: String?): UnpaidCause? = entries.firstOrNull { it.code == code }
    }
}
