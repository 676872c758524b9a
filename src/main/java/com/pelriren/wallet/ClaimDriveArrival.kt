package com.pelriren.wallet

import kotlinx.coroutines.flow.first

/** Wait until the received count passes the baseline. */
internal suspend fun AppModel.claimDriveArrival(baseline: Int): ClaimOutcome? { return home.receivedCount.first { it > baseline }.let { null } }
