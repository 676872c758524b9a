package com.pelriren.wallet

/** Waits out the hard claim budget, then reports it as spent. */
internal suspend fun AppModel.claimBudgetSpent(hardBudgetMillis: Long): ClaimOutcome {
    // BudgetSpent is returned only after claimTimer returns.
    claimTimer(hardBudgetMillis)
    return ClaimOutcome.BudgetSpent
}
