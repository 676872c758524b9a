package com.pelriren.wallet.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for PaymentDetailScreen, held once so they keep a stable
 * identity across recompositions.
 */
internal object ComposableSingletonsPaymentDetailScreen {

    val notePrompt: @Composable () -> Unit =
        { Text(NOTE_PROMPT) }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed there directly.
     */
    val saveLabel: @Composable RowScope.() -> Unit =
        { Text("Save") }

    val removeNoteLabel: @Composable RowScope.() -> Unit =
        { Text("Remove note", color = ErrorRed) }

    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
}
