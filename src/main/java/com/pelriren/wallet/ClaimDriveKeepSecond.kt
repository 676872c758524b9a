package com.pelriren.wallet

/** Passes the outcome through unchanged. */
internal suspend fun AppModel.claimDriveKeepSecond(result: ClaimOutcome): ClaimOutcome { return result }
