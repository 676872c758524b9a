/*
 * Detaches the casting display listener when its Compose effect is disposed.
 */
package com.pelriren.wallet.ui.backup

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

class CastingListenerDisposable(
    private val displayManager: DisplayManager,
    private val listener: CastingDisplayListener,
) : DisposableEffectResult {
    /**
     * Only the instance held here is unregistered.
     */
    override fun dispose() = displayManager.unregisterDisplayListener(listener)
}
