package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost
import kotlinx.serialization.json.JsonElement

/** The outcome of one turn, as exhaustive alternatives. */
sealed interface TaiTurnOutcome {

    /** A reply was produced, with the route and model that produced it. */
    data class Answered(
        val text: String,
        val route: String,
        val model: String,
        val attempts: List<TaiAttempt> = emptyList(),
        val pick: TaiPick? = null,
        val contractGeneration: String? = null,
        // The search record, if any
        val search: TaiSearchTrail? = null,
        /** Number of web searches, if reported. */
        val webSearches: Long? = null,
        /** The wallet ledger line as received, or null when absent. */
        val wallet: JsonElement? = null,
        /** What this turn cost, or null when unknown. */
        val cost: WalletTurnCost? = null,
    ) : TaiTurnOutcome

    /**
     * No usable reply was reached across the attempted set.
     * [pick] names a pick when there was one; [attempts] lists what was tried.
     */
    data class Exhausted(
        val attempts: List<TaiAttempt>,
        val pick: TaiPick? = null,
        val contractGeneration: String? = null,
    ) : TaiTurnOutcome

    /** A reply that could not be used; [outsideContract] marks one outside the contract. */
    data class BadReply(val reason: String, val outsideContract: Boolean = false) : TaiTurnOutcome

    /** The phone refused the turn. */
    data class PhoneRefused(val reason: String) : TaiTurnOutcome

    /**
     * No reply arrived in time.
     *
     * [declaredBudgetSecs] is the budget the request carried, or null when
     * it carried none.
     */
    data class TimedOut(val waitedSecs: Long, val declaredBudgetSecs: Long?) : TaiTurnOutcome

    /** The bond was refused. */
    data class BondRefused(val reason: String) : TaiTurnOutcome

    /** The other side could not be reached. */
    data class Unreachable(val reason: String) : TaiTurnOutcome
}
