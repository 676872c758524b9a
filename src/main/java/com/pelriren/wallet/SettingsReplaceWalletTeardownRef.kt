/*
 * Callable wrapper: invoking it suspends on the held AppModel's replaceWalletTeardown.
 */
package com.pelriren.wallet

class SettingsReplaceWalletTeardownRef(private val receiver: AppModel) {
    suspend operator fun invoke() = receiver.replaceWalletTeardown()
}
