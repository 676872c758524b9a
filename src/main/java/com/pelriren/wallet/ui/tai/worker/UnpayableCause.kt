package com.pelriren.wallet.ui.tai.worker

/** Why the wallet cannot be paid, keyed by its wire code. */
enum class UnpayableCause(val code: String) {
    NO_CHANNEL("no_channel"),
    CHANNEL_INACTIVE("channel_inactive"),
    NO_INBOUND("no_inbound"),
    NODE_REPORTS_INBOUND("node_reports_inbound"),
    NODE_UNREADABLE("node_unreadable"),
    ;

    companion object {
        /**
         * Any code not listed, or null, gives null. Matching is exact and case-sensitive.
         */
        fun fromCode(code: String?): UnpayableCause? = entries.firstOrNull { it.code == code }
    }
}
