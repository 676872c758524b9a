package com.pelriren.wallet.wake

/** The UnifiedPush intent protocol: the broadcast actions and intent extras exchanged between a
 *  distributor and this app. */
object UnifiedPush {
    /** Sent to the app with a new endpoint. */
    const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"

    /** Sent to the app on a message delivery. */
    const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"

    /** Sent to the app when its registration is cancelled. */
    const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"

    /** Sent to the app when registration fails. */
    const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"

    /** Sent to the distributor to request a registration. */
    const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"

    /** Sent to the distributor to request unregistration. */
    const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"

    // Intent extras.
    const val EXTRA_TOKEN = "token"

    /**
     * These extra keys and the action strings above are set by the UnifiedPush protocol, and
     * distributors match the exact strings, so changing any value breaks the exchange.
     */
    const val EXTRA_ENDPOINT = "endpoint"

    const val EXTRA_APPLICATION = "application"

    const val EXTRA_PI = "pi"

    const val EXTRA_REASON = "reason"

    /** The actions the receiver subscribes to. */
    val RECEIVER_ACTIONS =
        listOf(
            ACTION_NEW_ENDPOINT,
            ACTION_MESSAGE,
            ACTION_UNREGISTERED,
            ACTION_REGISTRATION_FAILED,
        )
}
