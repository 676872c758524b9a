package com.pelriren.wallet.wake

/**
 * What to ask the OS for when scheduling the claim job.
 */
data class ClaimJobSpec(
    /** true: ask for an expedited job. */
    val expedited: Boolean,
    /** The latest moment the claim may run, or null for no override deadline. */
    val overrideDeadlineMillis: Long?,
    /** Default true: the job waits for a network connection. */
    val requiresNetwork: Boolean = true,
)
