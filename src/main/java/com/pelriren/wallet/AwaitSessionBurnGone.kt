package com.pelriren.wallet

/**
 * Waits for the Tai pairing session burn and reports whether it completed.
 */
suspend fun AppModel.awaitSessionBurnGone(): Boolean = taiPairing.awaitSessionBurn()
