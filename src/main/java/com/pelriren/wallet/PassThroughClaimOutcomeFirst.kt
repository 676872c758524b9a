package com.pelriren.wallet

/**
 * Returns the given outcome unchanged.
 */
internal suspend fun passThroughClaimOutcomeFirst(outcome: ClaimOutcome): ClaimOutcome = outcome
