package com.pelriren.wallet.ui.tai.wallet

/**
 * How to reduce values across matched transactions. [wire] is the textual spelling; [fromWire] returns
 * null for anything else.
 */
enum class WalletAgg(val wire: String) {
    SUM("sum"),
    COUNT("count"),
    AVG("avg"),
    MIN("min"),
    MAX("max"),
    NET("net");

    companion object {
        /**
         * Exact, case-sensitive match, so "Sum" or " sum" gives null.
         */
        fun fromWire(raw: String): WalletAgg? = entries.firstOrNull { it.wire == raw }
    }
}
