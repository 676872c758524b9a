package com.pelriren.wallet.wake

sealed interface UnifiedPushVerdict {
    /** A fresh endpoint. */
    data class NewEndpoint(val endpoint: String) : UnifiedPushVerdict

    /** Registration failed, with the reason. */
    data class RegistrationFailed(val reason: String) : UnifiedPushVerdict

    data object Unregistered : UnifiedPushVerdict

    /** A wake. */
    data object Wake : UnifiedPushVerdict

    /**
     * Any message taken as neither a wake nor a registration change.
     */
    data class Ignored(val why: String) : UnifiedPushVerdict
}
