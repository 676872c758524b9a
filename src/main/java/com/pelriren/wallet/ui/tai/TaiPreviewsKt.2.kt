package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

/*
 * Preview composables for the Tai chat screen in the answered and exhausted
 * states. Each preview scripts a fake companion client, sends its turns
 * through the chat model and shows the chat screen inside the theme and a
 * surface.
 */

@Composable
fun TaiChatAnsweredPreview() {
    // Each turn sets turnScript before setting input and awaits the send, so the client answers
    // that turn with its own list and the turns land in order.
    val model =
        previewChat(
            script = { client, chat ->
                client.turnScript = { listOf(TaiAnswer("sat", "ordered", 0.76)) }; chat.input = "What is a sat?"; chat.sendAndAwait()
                client.turnScript = { listOf(TaiAnswer("needai", "Jordan Example, founder and CEO", 0.9)) }; chat.input = "And who answered that?"; chat.sendAndAwait()
            },
        )
    MaterialTheme {
        Surface {
            // Actions and dismissal are no-ops because the preview only renders state.
            TaiChatScreen(model = model, onAction = {}, onDismiss = {})
        }
    }
}

// A single turn against a fake client scripted for the exhausted state.
@Composable
fun TaiChatExhaustedPreview() {
    val model =
        previewChat(
            script = { client, chat ->
                client.turnScript = { emptyList() }
                chat.input = "Anyone home?"; chat.sendAndAwait()
            },
        )
    MaterialTheme {
        Surface {
            TaiChatScreen(model = model, onAction = {}, onDismiss = {})
        }
    }
}
