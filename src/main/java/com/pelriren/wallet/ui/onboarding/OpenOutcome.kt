package com.pelriren.wallet.ui.onboarding

/** Open attempt: opened, or refused with the cause. */
sealed interface OpenOutcome {
    data object Opened : OpenOutcome
    /**
     * Carries the exception itself rather than a message, so its type survives.
     */
    data class Refused(val cause: Exception) : OpenOutcome
}
