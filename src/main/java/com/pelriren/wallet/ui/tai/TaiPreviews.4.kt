package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation

@Preview
@Composable
fun TaiChatAnsweringPreview() {
    // Unconfined runs send() inline until its first suspension, so the partial answer is already
    // in the model before the first frame. SupervisorJob keeps a failing child from cancelling the
    // scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val client = FakeTaiCompanionClient()
    // Streams a partial answer and then never finishes, so the screen stays in the answering state.
    client.streamScript = { _, emit ->
        emit(TaiStreamEvent.Delta("Lightning is a giant spark — a discharge that "))
        emit(TaiStreamEvent.Delta("equalises charge between a cloud and the ground"))
        awaitCancellation()
    }
    val store = TaiCompanionLinkStore()
    store.save(previewLink().copy(protocolVersion = 2))
    // A fixed clock value gives every render the same timestamps.
    val model = TaiChatModel(client, scope, store, { 1_700_000_000L })
    model.setInput("What is lightning?")
    model.send()
    MaterialTheme {
        Surface {
            TaiChatScreen(model = model, onBack = {}, onOpenPairing = {})
        }
    }
}

@Preview
@Composable
fun TaiChatUnreachablePreview() {
    val model = previewChat { client, model ->
        client.turnScript = { _ -> throw IOException("unreachable") }
        model.setInput("Still there?")
        model.sendAndAwait()
    }
    MaterialTheme {
        Surface {
            TaiChatScreen(model = model, onBack = {}, onOpenPairing = {})
        }
    }
}

@Preview
@Composable
fun TaiPairingUnpairedPreview() {
    // Nothing is saved to this fresh link store, which matches the unpaired state.
    val model = CompanionPairingModel(
        client = FakeTaiCompanionClient(),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
        linkStore = TaiCompanionLinkStore(),
    )
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onBack = {})
        }
    }
}
