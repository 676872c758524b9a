package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun TaiChatSearchFailedPreview() {
    val model = previewChat { client, chat ->
        client.turnScript = chatSearchFailedTurnScript()
        chat.input = "And this morning?"
        // Awaited so the screen renders the exchange after the scripted turn, not while it is in
        // flight.
        chat.sendAndAwait()
    }
    MaterialTheme { Surface { TaiChatScreen(model = model, onBack = {}, onNewChat = {}) } }
}

@Preview(showBackground = true)
@Composable
fun TaiChatMarkdownPreview() {
    val model = previewChat { client, chat ->
        client.turnScript = markdownTurnScript()
        chat.input = "How does electricity work?"
        chat.sendAndAwait()
    }
    MaterialTheme { Surface { TaiChatScreen(model = model, onBack = {}, onNewChat = {}) } }
}
