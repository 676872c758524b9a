package com.pelriren.wallet

/** Passes the outcome through unchanged. */
internal suspend fun AppModel.claimDriveKeepFirst(result: ClaimOutcome): ClaimOutcome { return result }
