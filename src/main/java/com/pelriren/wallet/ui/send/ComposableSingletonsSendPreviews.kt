/*
 * Builds preview content for the send screen in two states: an empty paste with no error, and a
 * nonsense paste that shows the refusal message. A second lambda wraps each state's content in a
 * Surface.
 */
package com.pelriren.wallet.ui.send

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

object ComposableSingletonsSendPreviews {
  internal val emptyPreviewContent: @Composable () -> Unit = { SendScreen(pasteText = "", routeError = null) }
  internal val emptySurfacePreview: @Composable () -> Unit = { Surface(content = ComposableSingletonsSendPreviews.emptyPreviewContent) }
  internal val refusedPreviewContent: @Composable () -> Unit = { SendScreen(pasteText = "sdfsdf", routeError = "that doesn't read as an invoice, address, receiving code, or a name like sam@payments.example — check what you copied") }
  internal val refusedSurfacePreview: @Composable () -> Unit = { Surface(content = ComposableSingletonsSendPreviews.refusedPreviewContent) }
}
