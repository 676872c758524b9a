package com.pelriren.wallet.ui.backup

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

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
