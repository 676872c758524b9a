/*
 * Passes a claim outcome through unchanged, without waiting on any state.
 */
package com.pelriren.wallet

internal suspend fun claimDriveFirstOutcome(outcome: ClaimOutcome): ClaimOutcome = outcome
