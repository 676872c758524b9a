/*
 * Calls leaveScreen on the pairing model when the Compose effect that holds this result is
 * disposed.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.runtime.DisposableEffectResult

internal class TaiPairingDisposable(private val model: CompanionPairingModel) : DisposableEffectResult {
    override fun dispose() {
        model.leaveScreen()
    }
}
