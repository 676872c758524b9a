package com.pelriren.wallet.ui.tai.worker

/** A grant's period and its wire value. */
enum class EnvelopePeriod(val wire: String, val title: String) {
    /** Per day: the window restarts at the start of each local day. */
    PER_DAY("perDay", "Per day"),
    /** One-shot: one window from the grant time on. */
    ONE_SHOT("oneShot", "One-shot"),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /** Exact wire-value mapping: unknown and absent both `null`. */
        fun fromWire(wire: String?): EnvelopePeriod? = entries.firstOrNull { it.wire == wire }
    }
}
