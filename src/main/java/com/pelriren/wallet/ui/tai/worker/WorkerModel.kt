package com.pelriren.wallet.ui.tai.worker

/**
 * A finished payout. [paymentHash] is the minted handle's correlation key; [note] is the
 * customer's memo; [mintedTs] is the mint time.
 */
data class WorkerPayoutNote(val paymentHash: String, val note: String, val mintedTs: Long)

// Bounds and cadence for polling a capacity open.
private const val OPEN_OPENING_POLL_BOUND = 120
/**
 * Taken as a poll count, the 120 bound at 5 seconds each spans 600 seconds.
 */
private const val OPEN_POLL_EVERY_SECS = 5L
private const val OPEN_POLL_GRACE = 2L

// Cadence and grace for polling a rebind.
private const val REBIND_POLL_EVERY_SECS = 5L
private const val REBIND_POLL_GRACE = 2L
