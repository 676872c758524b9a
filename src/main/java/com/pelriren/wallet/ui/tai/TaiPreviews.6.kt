package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun TaiPairingConfirmPreview() {
    val model = previewPendingPairing()
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onOpenTai = { /* no-op in preview */ })
        }
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun TaiPairingJustPairedPreview() {
    // The model is driven through pairing and confirmation before the first frame, so the preview
    // renders the settled state rather than an in-progress one.
    val model = runBlocking {
        val client = FakeTaiCompanionClient()
        val store = TaiCompanionLinkStore()
        // Unconfined runs the model's coroutines on the calling thread until they suspend, and
        // SupervisorJob keeps one failed child from cancelling the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        CompanionPairingModel(client, scope, store).apply {
            pasted = "{\"v\":2,\"kind\":\"hektai-companion-pair\",\"endpoint\":\"http://192.168.1.7:9723\",\"companion_id\":\"c87981c8d35abbbc\",\"secret\":\"abababababababababababababababababababababababababababababababab\"}"
            pairAndAwait()
            confirmAndAwait()
        }
    }
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onOpenTai = { /* no-op in preview */ })
        }
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun TaiPairingForgottenPreview() {
    val model = runBlocking {
        val client = FakeTaiCompanionClient()
        // Every revoke reports that the phone is no longer paired.
        client.revokeScript = { _ ->
            PelrirenResult.Failure(PelrirenError("not_paired", "Este telemóvel já não está emparelhado."))
        }
        // A saved link gives the forget step a pairing to act on.
        val store = TaiCompanionLinkStore().also { it.save(previewLink()) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        CompanionPairingModel(client, scope, store).apply {
            forgetAndAwait()
        }
    }
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onOpenTai = { /* no-op in preview */ })
        }
    }
}
