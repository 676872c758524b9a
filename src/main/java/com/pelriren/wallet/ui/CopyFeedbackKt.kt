@file:JvmName("CopyFeedbackKt")

package com.pelriren.wallet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

const val COPIED_LABEL = "Copied"
const val COPIED_MILLIS = 1600L

val CopiedGreen = Color(0xFF1E8E3E)

/**
 * The "Copied" confirmation after a tap: it shows for [COPIED_MILLIS] and then
 * clears itself. Keyed by [resetKey], so a new value to copy starts fresh.
 */
@Composable
fun rememberCopyFlash(resetKey: Any? = Unit): CopyFlash {
    // Keyed by the code: a new code re-arms the affordance — the tap after it
    // reads fresh, not "copied".
    val copied = remember(resetKey) { mutableStateOf(false) }
    // Keyed on the flag itself, so firing again while it is already true does not restart the
    // timer; the flash clears 1600 ms after the first tap.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            delay(COPIED_MILLIS)
            copied.value = false
        }
    }
    return CopyFlash(copied = copied.value, onFire = { copied.value = true })
}
