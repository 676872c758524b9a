package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

// Preview composables: each renders a screen with a `FakeTaiCompanionClient`-backed model and a
// default `TaiCompanionLinkStore`.

@Composable
fun TaiPairingRefusedPreview() {
    // The pairing block is remembered; the model is built and paired inside it.
    val model = runBlocking(
        block = remember<suspend CoroutineScope.() -> CompanionPairingModel> {
            {
                val client = FakeTaiCompanionClient()
                // Unconfined starts launched coroutines on the calling thread, so work the model
                // launches runs inside this block. SupervisorJob keeps one failed child from
                // cancelling the scope.
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
                val store = TaiCompanionLinkStore()
                val model = CompanionPairingModel(client, scope, store)
                model.setPasted("{\"v\":2,\"kind\":\"hektai-companion-pair\",\"endpoint\":\"http://203.0.113.10:9723\",\"companion_id\":\"deadbeef00000000\",\"secret\":\"abababababababababababababababababababababababababababababababab\"}")
                // runBlocking holds composition until this returns, so the screen gets the model
                // after the pairing attempt has finished.
                model.pairAndAwait()
                model
            }
        },
    )
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onBack = {})
        }
    }
}

@Composable
fun TaiPairingPairedPreview() {
    // Seed the store with a saved link so the screen opens paired.
    val client = FakeTaiCompanionClient()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val store = TaiCompanionLinkStore()
    // The link is saved before the model is built, so it is already in the store when the model is
    // constructed.
    store.save(previewLink(2))
    val model = CompanionPairingModel(client, scope, store)
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onBack = {})
        }
    }
}

/**
 * Preview of the paired state where the stored link points at a hosted
 * `https://…/companion/<instance_id>` endpoint.
 */
@Composable
fun TaiPairingPairedHostedPreview() {
    val client = FakeTaiCompanionClient()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val store = TaiCompanionLinkStore()
    // Only apiBase and instanceId change. apiBase ends in "w-" plus the instanceId, e.g.
    // "w-545f177ef1d730d0".
    store.save(previewLink().copy(apiBase = "https://tai.example.com/companion/w-545f177ef1d730d0", instanceId = "545f177ef1d730d0"))
    val model = CompanionPairingModel(client, scope, store)
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onBack = {})
        }
    }
}

/**
 * This has the same setup as the refused preview, but the pasted payload has a LAN endpoint. It
 * returns only after pairAndAwait finishes.
 */
private fun previewPendingPairing(): CompanionPairingModel = runBlocking {
    val client = FakeTaiCompanionClient()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val store = TaiCompanionLinkStore()
    val model = CompanionPairingModel(client, scope, store)
    model.setPasted("{\"v\":2,\"kind\":\"hektai-companion-pair\",\"endpoint\":\"http://192.168.1.7:9723\",\"companion_id\":\"c87981c8d35abbbc\",\"secret\":\"abababababababababababababababababababababababababababababababab\"}")
    model.pairAndAwait()
    model
}
