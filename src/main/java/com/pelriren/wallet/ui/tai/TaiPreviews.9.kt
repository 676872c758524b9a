package com.pelriren.wallet.ui.tai

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.tooling.preview.Preview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Erase, hosted shape: the memory screen with a companion link on the provisioning door host. */
@Preview(showBackground = true, name = "Erase: hosted (consent)")
@Composable
fun TaiEraseHostedPreview() {
    // A URL on the provisioning door host gives this preview its hosted shape.
    val link =
        previewLink().copy(url = "https://${TaiProvisioningDoor.DOOR_HOST}/companion/w-0123456789ab")
    val chat = previewChat()
    val model =
        TaiMemoryModel(
            chat,
            InMemoryTaiFactStore(),
            CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
        ) { link }
    // Previews have no hosting activity, so a registry owner is supplied here.
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme { Surface { TaiMemoryScreen(model, onBack = {}, onChat = {}, showSystemBars = true) } }
    }
}

/** Erase, own-mac shape. */
@Preview(showBackground = true, name = "Erase: own mac (command)")
@Composable
fun TaiEraseOwnMacPreview() {
    val model = previewMemory(previewChat(), InMemoryTaiFactStore())
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme { Surface { TaiMemoryScreen(model, onBack = {}, onChat = {}, showSystemBars = true) } }
    }
}

/** The chat screen with the dig-deeper card opened on the last turn. */
@Preview(showBackground = true, name = "Chat: dig deeper card")
@Composable
fun TaiChatDigDeeperCardPreview() {
    val model =
        previewChat(deep = true, budget = 250_000L, scripted = true) { client, m ->
            client.turnScript = { }
            m.input = "what is a channel?"
            m.sendAndAwait()
            // Must follow sendAndAwait, since last() throws on an empty turn list.
            m.digDeeper(m.turns.value.last())
        }
    Surface { TaiChatScreen(model, onBack = {}, onMemory = {}) }
}
