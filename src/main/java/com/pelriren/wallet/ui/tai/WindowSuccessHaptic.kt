/*
 * Fires a confirm haptic on the current activity's decor view. It returns false below API 30 or
 * when there is no activity or window; otherwise it returns whatever performHapticFeedback
 * returns.
 */
package com.pelriren.wallet.ui.tai

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants

class WindowSuccessHaptic(private val host: () -> Activity?) : TaiSuccessHaptic {
    override fun fire(): Boolean {
        if (Build.VERSION.SDK_INT < 30) return false
        val view = host()?.window?.decorView ?: return false
        return view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }
}
