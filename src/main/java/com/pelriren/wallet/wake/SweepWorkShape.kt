package com.pelriren.wallet.wake

/** The shape the periodic sweep is scheduled under: the unique work name, the period, the
 *  network constraint and the policy for an already-enqueued sweep. Pure data, so it can be
 *  tested off-device. */
data class SweepWorkShape(
    val uniqueName: String,
    val periodMillis: Long,
    val network: SweepNetwork,
    val policy: SweepPolicy,
)
