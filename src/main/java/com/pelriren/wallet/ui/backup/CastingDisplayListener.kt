/*
 * Copies display add, remove and change events into a Compose boolean by re-reading readCastingNow
 * after each event.
 */
package com.pelriren.wallet.ui.backup

import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableState

class CastingDisplayListener(
    private val displayManager: DisplayManager,
    private val castingState: MutableState<Boolean>,
) : DisplayManager.DisplayListener {
    /**
     * The display id is ignored, so every event re-reads the state through displayManager.
     */
    override fun onDisplayAdded(displayId: Int) { castingState.value = readCastingNow(displayManager) }
    override fun onDisplayRemoved(displayId: Int) { castingState.value = readCastingNow(displayManager) }
    override fun onDisplayChanged(displayId: Int) { castingState.value = readCastingNow(displayManager) }
}
