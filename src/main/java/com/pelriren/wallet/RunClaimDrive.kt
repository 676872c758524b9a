package com.pelriren.wallet

/** Runs the claim drive and returns its outcome. */
suspend fun AppModel.runClaimDrive(
    baseline: Int,
    readyQuietMillis: Long,
    lingerMillis: Long
): ClaimOutcome = claimDrive(baseline, readyQuietMillis, lingerMillis)
