package com.pelriren.wallet.ui.tai

import kotlin.math.max
import kotlin.math.min

/**
 * IO-free timeout math for the Tai companion path.
 */
object TaiTimeouts {
    // Declared-budget math (pure). A future budget contract or an out-of-range
    // budget is declined (null), never guessed.
    /** The sole budget-contract version the wallet may use. */
    const val BUDGET_CONTRACT_VERSION = 1
    /** Sanity ceiling on any declared budget. */
    const val MAX_DECLARED_BUDGET_SECS = 86_400L
    /** Floor on the turn timeout, so a tiny budget cannot time the wallet out
     *  faster than a network round trip. */
    const val MIN_TURN_SECS = 30L
    /** Per-route allowance for the legacy estimate. */
    const val PER_ROUTE_SECS = 190L
    /** Estimate used when no declared budget exists. */
    fun legacyEstimateSecs(routes: Int): Long = max(1, routes) * PER_ROUTE_SECS

    /**
     * The companion's declared budget when present and understood, else null. A
     * newer budget contract, a non-positive or an oversized budget declines.
     */
    fun declaredBudget(secs: Long?, contract: Int?): Long? {
        // An absent contract counts as version 1; only newer versions decline.
        if ((contract ?: 1) > BUDGET_CONTRACT_VERSION) return null
        // Accepted budgets run from 1 to 86,400 seconds.
        return secs?.takeIf { it > 0 && it <= MAX_DECLARED_BUDGET_SECS }
    }

    /**
     * How long to wait on a `/turn`: the declared budget, else the legacy
     * estimate, clamped between [MIN_TURN_SECS] and [ABSOLUTE_CEILING_SECS].
     */
    fun turnTimeoutSecs(declaredBudgetSecs: Long?, routes: Int): Long {
        // Without a budget, 3 routes give 570 s; 0 routes count as 1, giving 190 s.
        val base = declaredBudgetSecs ?: legacyEstimateSecs(routes)
        // A 10 s budget rises to 30 s; 12 routes (2,280 s) fall to 1,800 s.
        return min(ABSOLUTE_CEILING_SECS, maxOf(MIN_TURN_SECS, base))
    }

    /** Convenience over a link: prefers its declared budget; else the legacy estimate. */
    fun turnTimeoutSecs(link: TaiCompanionLink): Long =
        turnTimeoutSecs(link.turnBudgetSecs, link.declaredRouteCount)

    /** Upper bound on the turn timeout. */
    const val ABSOLUTE_CEILING_SECS = 1_800L

    const val PAIR_TIMEOUT_SECS = 20L

    /**
     * True when the wallet gave up strictly before the companion's declared
     * budget elapsed.
     */
    fun gaveUpEarly(waitedSecs: Long, declaredBudgetSecs: Long?): Boolean =
        declaredBudgetSecs != null && waitedSecs < declaredBudgetSecs
}
