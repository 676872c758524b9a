package com.pelriren.wallet.ui.onboarding

/** Where the UI is in the first-run flow. */
sealed interface OnboardingStep {
    data object Welcome : OnboardingStep
    data object Creating : OnboardingStep
    data object Restore : OnboardingStep
    data object Restoring : OnboardingStep
    /**
     * notice holds the text to show while the new wallet has no backup.
     */
    data class CreatedUnbacked(val notice: String) : OnboardingStep
    /**
     * restored tells a finished restore apart from a finished creation.
     */
    data class Done(val restored: Boolean) : OnboardingStep
}
