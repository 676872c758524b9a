package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiTrust

/// The wire name of a trust level.
val TaiTrust.factWire: String
    get() = when (this) {
        // These strings are the wire form. taiTrustFromWire matches on them, so renaming one stops
        // existing wire values from parsing.
        TaiTrust.USER_SAID -> "userSaid"
        TaiTrust.TAI_INFERRED -> "taiInferred"
        TaiTrust.MARKET_DERIVED -> "marketDerived"
        TaiTrust.PROVIDER_DERIVED -> "providerDerived"
    }

/**
 * Facts from market or provider answers are quarantined. What the user said and what tai inferred
 * are not.
 */
val TaiTrust.mustQuarantine: Boolean
    get() = this == TaiTrust.MARKET_DERIVED || this == TaiTrust.PROVIDER_DERIVED

/// The phrase that says where a fact came from.
val TaiTrust.humanLabel: String
    get() = when (this) {
        TaiTrust.USER_SAID -> "you told me"
        TaiTrust.TAI_INFERRED -> "I inferred this"
        TaiTrust.MARKET_DERIVED -> "came from a market answer"
        TaiTrust.PROVIDER_DERIVED -> "came from a provider answer"
    }

/// The trust level with this wire name, or null if none matches.
fun taiTrustFromWire(wire: String?): TaiTrust? =
    TaiTrust.entries.firstOrNull { it.factWire == wire }

/// tai-memory's shard alias. Regtest gets its own alias, so its memory never
/// shares the production one.
fun taiMemoryAlias(network: String): String =
    if (network == "regtest") "pelriren-tai-memory-regtest-v1" else "pelriren-tai-memory-v1"
