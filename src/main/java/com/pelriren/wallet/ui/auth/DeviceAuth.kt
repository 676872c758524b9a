package com.pelriren.wallet.ui.auth

/**
 * Asks the phone to confirm that its owner is the one holding it.
 *
 * The production implementation is [BiometricDeviceAuth].
 */
interface DeviceAuth {
    /**
     * Asks. The [reason] is shown to the user.
     */
    suspend fun verify(reason: String): Verdict

    /**
     * Sealed, so a `when` over verdicts is exhaustive. A Refused from the prompt carries the
     * platform code; refusals made before a prompt opens, such as no screen or one already open,
     * leave it null.
     */
    sealed interface Verdict {
        /** The user who owns this wallet is the one holding the phone. */
        data object Verified : Verdict

        /**
         * The phone produced no proof. [why] is a sentence for the user; [code] is the
         * platform's error code when the refusal came from the prompt.
         */
        data class Refused(val why: String, val code: Int? = null) : Verdict

        /**
         * There is no screen lock at all, so there is nothing to ask.
         */
        data class NoLock(
            val why: String =
                "This phone has no lock \u2014 no fingerprint, face, PIN, or pattern. pelriren inherits your phone's own security and invents no PIN of its own, so there is nothing to ask. Set a screen lock in the phone's Settings first.",
        ) : Verdict
    }
}
