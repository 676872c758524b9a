/*
 * Counts nested enter and exit calls so the window's secure flag goes on at the first enter and
 * off at the last exit. A flag that was already set elsewhere is left alone.
 */
package com.pelriren.wallet.ui.backup

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * Reference-counted wrapper over [SecureWindow.setSecureFlag]. The secure flag is:
 * - **set while ANY** secure-gated screen is active, and
 * - **cleared only once NONE** remain.
 *
 * The flag is only cleared if this controller was the one that set it.
 */
class SecureFlagController(private val window: SecureWindow) {
    private var depth = 0
    private var ownsFlag = false

    fun enter() {
        // If the flag is already on, ownsFlag stays false and exit never clears it.
        if (depth == 0 && !window.secureFlagSet) {
            window.setSecureFlag()
            ownsFlag = true
        }
        depth++
    }

    fun exit() {
        // An unbalanced exit throws IllegalStateException before depth can go negative.
        check(depth > 0) { "SecureFlagController.exit() without a matching enter()" }
        // Example: enter, enter, exit leaves depth 1, so the flag stays on.
        depth--
        if (depth == 0 && ownsFlag) {
            window.clearSecureFlag()
            ownsFlag = false
        }
    }

    /** Current nesting depth. */
    val activeDepth: Int get() = depth
}

/**
 * Composable that marks a screen as sensitive for as long as it is composed. It enters the
 * window's shared [SecureFlagController] when composed and exits it when disposed.
 *
 * The flag is set on the host Activity's window via [LocalActivity]. If no Activity is found in
 * the composition (for example inside a preview), no-op rather than crash – the composable is
 * still useful in preview/test contexts where flag manipulation is not meaningful.
 */
@Composable
fun SecureScreen() {
    // With no host Activity there is no window to flag, so the composable returns before touching
    // any controller.
    val activity = LocalActivity.current as? Activity ?: return
    val controller = remember(activity) {
        SecureFlagControllers.forWindow(activity.window)
    }
    // Each enter is paired with exactly one exit in onDispose, including when the controller key
    // changes and the effect restarts.
    DisposableEffect(controller) {
        controller.enter()
        onDispose { controller.exit() }
    }
}
