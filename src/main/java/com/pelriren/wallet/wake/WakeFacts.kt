package com.pelriren.wallet.wake

/**
 * The measured facts a wake sentence is derived from, folded by [wakePostureSentence].
 */
data class WakeFacts(
    val lane: String,
    val distributorInstalled: Boolean = false,
    /** null = installed but not chosen. */
    val distributorLabel: String? = null,
    /** Has the lane taken the endpoint this app has minted? */
    val endpointRegistered: Boolean = false,
    /** A Google FCM registration the lane holds. */
    val fcmRegistered: Boolean = false,
    /** The persistent-connection lane armed and running. */
    val persistentArmed: Boolean = false,
    val sweepArmed: Boolean = false,
) {
    /** Today's measured posture: FCM, then the persistent connection, then the own UnifiedPush
     *  endpoint, then the periodic sweep, else claim-on-open. */
    val posture: WakePosture
        get() = when {
            // Order is priority: FCM wins even when other paths are also armed.
            fcmRegistered -> WakePosture.Fcm
            persistentArmed -> WakePosture.Persistent
            // The endpoint counts only with a chosen distributor; a registered endpoint without a
            // label falls through to sweep or claim-on-open.
            endpointRegistered && distributorLabel != null -> WakePosture.UnifiedPush
            sweepArmed -> WakePosture.SweepOnly
            else -> WakePosture.ClaimOnOpen
        }

    /**
     * Every flag false means posture ClaimOnOpen, and lane "unwired" shows CLAIM_ON_OPEN.
     */
    companion object {
        /** The empty state: nothing measured. */
        val UNWIRED = WakeFacts(lane = "unwired")
    }
}
