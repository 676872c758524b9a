package com.pelriren.wallet

import com.pelriren.wallet.ui.onboarding.OnboardingStep

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Record the vow while creating, and leave onboarding once it is done. */
internal class AppModelOnboardingCollector(private val model: AppModel) : FlowCollector<OnboardingStep> {
    override suspend fun emit(value: OnboardingStep) {
        if (value == OnboardingStep.Creating) {
            model.vowStore.vowed = true
        } else if (value is OnboardingStep.Done && model._root.value == RootDestination.Onboarding) {
            // Settling runs in its own coroutine, so the steps below do not wait for it.
            model.scope.launch { model.settleOnboardingOpen() }
            // A restored wallet owes no vow; a fresh one goes to the backup screen first.
            if (value.restored) {
                model.vowStore.vowed = false
                model.startSeedWelcome()
            } else {
                model.backup.vowOwed()
                model._root.value = RootDestination.Backup
            }
        }
    }
}
