package com.pelriren.wallet

/** Passes the outcome through unchanged. */
internal suspend fun AppModel.claimDriveKeepThird(result: ClaimOutcome): ClaimOutcome { return result }
