/*
 * Suspending identity function: returns the given claim outcome unchanged.
 */
package com.pelriren.wallet

internal suspend fun passThroughClaimOutcomeSecond(outcome: ClaimOutcome): ClaimOutcome = outcome
