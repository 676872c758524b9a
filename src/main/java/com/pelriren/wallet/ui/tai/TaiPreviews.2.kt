package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns a new script on each call. The finalize text equals the one streamed text chunk, and the
 * citation comes after that chunk.
 */
private fun searchTurnScript(): suspend FakeTaiCompanionClient.() -> Unit = {
    search(
        query = "today's top news story",
        sources = listOf(
            WebSource("Reuters", "https://reuters.com/world/breaking-news"),
            WebSource("The Guardian", "https://theguardian.com/breaking"),
        ),
    )
    text("Here is today's top story. ")
    citation(title = "Reuters", url = "https://reuters.com/world/breaking-news")
    finalize("Here is today's top story. ")
}

/** Search turn shown in the chat screen. */
@Composable
fun TaiChatSearchedPreview() {
    // remember keeps one script lambda across recompositions, so previewChat gets the same
    // instance each time.
    val model = previewChat(script = remember { { client, chat ->
        client.turnScript = searchTurnScript()
        chat.setInput("What's the top news story today?")
        chat.sendAndAwait()
    } })
    MaterialTheme {
        Surface {
            TaiChatScreen(model = model, onBack = {}, onCopied = {})
        }
    }
}

/** Search turn rows, expanded. */
@Composable
fun TaiChatSearchExpandedPreview() {
    val model = previewChat(script = remember { { client, chat ->
        client.turnScript = searchTurnScript()
        chat.setInput("What's the top news story today?")
        chat.sendAndAwait()
    } })
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                // Draws every turn with expanded = true, outside TaiChatScreen, so the search rows
                // show open.
                model.turns.value.forEach { turn ->
                    TaiTurnRow(turn = turn, expanded = true)
                }
            }
        }
    }
}
