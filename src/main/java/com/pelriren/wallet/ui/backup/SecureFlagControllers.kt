package com.pelriren.wallet.ui.backup

import android.view.Window
import java.util.WeakHashMap

/**
 * Shares one [SecureFlagController] per [Window], so every [SecureScreen] composition on the
 * same window works with the same controller. Windows are held weakly.
 */
object SecureFlagControllers {
    private val byWindow = WeakHashMap<Window, SecureFlagController>()

    /**
     * The lock matters because WeakHashMap is not thread-safe. Without it, concurrent callers
     * could create two controllers for one window.
     */
    fun forWindow(window: Window): SecureFlagController = synchronized(byWindow) {
        byWindow.getOrPut(window) { SecureFlagController(AndroidSecureWindow(window)) }
    }
}
