/*
 * Puts the given text on the clipboard as a single plain-text clip, through a suspending call.
 */
package com.pelriren.wallet.ui.receive

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

suspend fun copyToClipboard(clipboard: Clipboard, full: String) {
    // The label only describes the clip; pasting yields the full string unchanged.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("pelriren", full)))
}
