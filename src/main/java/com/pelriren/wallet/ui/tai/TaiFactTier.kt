/*
 * Fact tiers, each with the string used for it in encoded facts.
 */
package com.pelriren.wallet.ui.tai

public enum class TaiFactTier(public val wire: String) {

    PINNED("pinned"),

    QUARANTINED("quarantined");

    public companion object {
        /**
         * Exact, case-sensitive match; null or unknown text gives null.
         */
        public fun parse(wire: String?): TaiFactTier? = entries.firstOrNull { it.wire == wire }
    }
}
