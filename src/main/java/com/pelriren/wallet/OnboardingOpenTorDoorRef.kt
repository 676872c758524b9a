/*
 * Callable wrapper: invoking it suspends on the held AppModel's openTorDoor.
 */
package com.pelriren.wallet

class OnboardingOpenTorDoorRef(private val receiver: AppModel) {
    suspend operator fun invoke() = receiver.openTorDoor()
}
