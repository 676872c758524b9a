package com.pelriren.wallet.ui.send

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

object ComposableSingletonsSendPreviews {
  internal val `lambda$1778860597`: @Composable () -> Unit = { SendScreen(pasteText = "", routeError = null) }
  /**
   * The Surface wrapper gives the empty-input preview the theme's background and content colour.
   */
  internal val `lambda$244365616`: @Composable () -> Unit = { Surface(content = ComposableSingletonsSendPreviews.`lambda$1778860597`) }
  /**
   * Covers the error state with unparsed input and a non-null message.
   */
  internal val `lambda$1397277432`: @Composable () -> Unit = { SendScreen(pasteText = "sdfsdf", routeError = "that doesn't read as an invoice, address, receiving code, or a name like sam@payments.example — check what you copied") }
  internal val `lambda$_78616781`: @Composable () -> Unit = { Surface(content = ComposableSingletonsSendPreviews.`lambda$1397277432`) }
}
