package com.pelriren.wallet.wake

/**
 * What an acknowledge answered: [Cleared], [Changed], or [Refused]
 * with the status code and response body.
 */
sealed interface AckVerdict {
    data object Cleared : AckVerdict
    data object Changed : AckVerdict
    /**
     * Status code and body stay together for whoever handles the refusal.
     */
    data class Refused(val status: Int, val body: String) : AckVerdict
}
