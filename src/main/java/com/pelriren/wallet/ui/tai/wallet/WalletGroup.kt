/*
 * Pairs a grouping axis with an aggregate, each an enum looked up from its wire string.
 */
package com.pelriren.wallet.ui.tai.wallet

/**
 * group: axis and agg are both required; by∈7 / agg∈3.
 */
data class WalletGroup(val by: By, val agg: GroupAgg) {
    enum class By(val wire: String) {
        COUNTERPARTY("counterparty"), KIND("kind"), CATEGORY("category"), ROUTE("route"),
        DAY("day"), WEEK("week"), MONTH("month");
        /**
         * Matches the wire string exactly and case-sensitively, so any other input, such as "Day",
         * yields null.
         */
        companion object { fun fromWire(raw: String) = entries.find { it.wire == raw } }
    }
    enum class GroupAgg(val wire: String) {
        SUM("sum"), COUNT("count"), AVG("avg");
        companion object { fun fromWire(raw: String) = entries.find { it.wire == raw } }
    }

    companion object { const val MAX_GROUPS = 64 }
}
