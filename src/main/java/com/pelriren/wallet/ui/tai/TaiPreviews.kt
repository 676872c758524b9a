package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

// Previews of the refused turn-on screen, the unpaired chat screen and the not-connected chat screen.
// previewChat and previewTurnOn are declared elsewhere in this file.

@Preview(showBackground = true)
@Composable
fun TaiTurnOnRefusedPreview() {
    // The refused outcome carries a reason string for the screen to show.
    val model = previewTurnOn(
        TaiProvisioningOutcome.Refused(
            reason = "the welcome pot is spent — new companions pause until the house refills it",
        ),
    )
    // MaterialTheme wraps Surface so the screen uses the theme's colours and sits on a themed
    // background.
    MaterialTheme {
        // All four callbacks are empty, so taps in the preview do nothing.
        Surface { TaiTurnOnScreen(model, {}, {}, {}, {}) }
    }
}

@Preview(showBackground = true)
@Composable
fun TaiChatUnpairedPreview() {
    val model = previewChat(paired = false)
    MaterialTheme {
        Surface { TaiChatScreen(model, null, {}, {}) }
    }
}

@Preview(showBackground = true)
@Composable
fun TaiChatNotConnectedPreview() {
    // Sending without a connection shows the chat's not-connected state.
    val model = previewChat(paired = false, onSend = { _, chat -> chat.setInput("hello?"); chat.sendAndAwait() })
    MaterialTheme {
        Surface { TaiChatScreen(model, null, {}, {}) }
    }
}
