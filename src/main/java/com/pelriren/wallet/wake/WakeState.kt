package com.pelriren.wallet.wake

/**
 * The little the wake path remembers between process deaths.
 */
data class WakeState(
    val connectorToken: String? = null,
    /** The chosen UnifiedPush distributor's package. */
    val distributor: String? = null,
    /** The endpoint last minted and registered. */
    val endpoint: String? = null,
    /** Unix time of the last acknowledged bounce. */
    val bounceAckedUnix: Long = 0,
    /** The async subscription's alias, when the lane offered one. */
    val asyncAlias: String? = null,
)
