/*
 * Maps each onboarding step to whether the app consumes a back press itself.
 */
package com.pelriren.wallet.ui.onboarding

/**
 * The back-handling contract: is a back press handled on this step, or would
 * it dump the user out of the app?
 *
 * Welcome and Done leave back to the system; every other step handles it.
 *
 * The `when` has no `else` so a new [OnboardingStep] won't compile until someone
 * decides its back behavior.
 */
fun backEnabledFor(step: OnboardingStep): Boolean = when (step) {
    OnboardingStep.Welcome -> false
    OnboardingStep.Restore -> true
    OnboardingStep.Creating -> true
    OnboardingStep.Restoring -> true
    is OnboardingStep.CreatedUnbacked -> true
    is OnboardingStep.Done -> false
}
