/*
 * Builds Compose previews of the tai turn-on, chat, pairing, route-pick, memory, erase, consent
 * and gate screens, most of them fed by models wired to a FakeTaiCompanionClient. The private
 * helpers do most of the setup. previewChat makes a TaiChatModel, optionally saving previewLink()
 * first, runs a script against the fake client and the model, then cancels the scope.
 * previewTurnOn and previewMemory wrap other models around that pattern. Models run on
 * CoroutineScope(SupervisorJob() + Dispatchers.Unconfined), and the suspending *AndAwait calls run
 * inside runBlocking, so the scripted state exists before the screen first draws. Each preview
 * assigns the fake's turn, stream, revoke or dig-deeper script before the call that should go
 * through it.
 */
package com.pelriren.wallet.ui.tai

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityOptionsCompat
import com.pelriren.money.TaiTrust
import com.pelriren.wallet.ui.tai.wallet.InMemoryHireLaneStore
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

// Previews of the tai screens over a FakeTaiCompanionClient; the helpers (previewChat, previewLink,
// previewTurnOn, previewFacts, previewMemory) are further down this file.

@Preview(showBackground = true)
@Composable
fun TaiTurnOnRefusedPreview() {
    // The knock lambda in previewTurnOn returns this Refused value instead of suspending, which
    // sets this preview apart from TaiTurnOnProgressPreview's null outcome.
    val model = previewTurnOn(
        TaiProvisioningOutcome.Refused(
            why = "the welcome pot is spent — new companions pause until the house refills it",
        ),
    )
    MaterialTheme {
        // The four empty lambdas fill TaiTurnOnScreen's positional callback parameters, and none
        // of them does anything here.
        Surface { TaiTurnOnScreen(model, {}, {}, {}, {}) }
    }
}

@Preview(showBackground = true)
@Composable
fun TaiChatUnpairedPreview() {
    // With paired = false no link is saved to the TaiCompanionLinkStore, and the default empty
    // script sends nothing.
    val model = previewChat(paired = false)
    MaterialTheme {
        Surface { TaiChatScreen(model, null, {}, {}) }
    }
}

@Preview(showBackground = true)
@Composable
fun TaiChatNotConnectedPreview() {
    // Sending without a connection shows the chat's not-connected state.
    val model = previewChat(paired = false, script = { _, chat -> chat.setInput("hello?"); chat.sendAndAwait() })
    MaterialTheme {
        Surface { TaiChatScreen(model, null, {}, {}) }
    }
}

/** Search turn shown in the chat screen. */
@Composable
fun TaiChatSearchedPreview() {
    // Only the script lambda goes through remember, so previewChat and its runBlocking still run,
    // and build a fresh model, whenever this function composes.
    val model = previewChat(script = remember<suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit> { { client, chat ->
        client.turnScript = taiChatSearchedTurn
        chat.setInput("What's the top news story today?")
        chat.sendAndAwait()
    } })
    MaterialTheme {
        Surface {
            TaiChatScreen(model = model, onBack = {})
        }
    }
}

/** Search turn rows, expanded. */
@Composable
fun TaiChatSearchExpandedPreview() {
    // This preview skips TaiChatScreen and draws each turn as a TaiTurnRow forced to expanded =
    // true.
    val model = previewChat(script = remember<suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit> { { client, chat ->
        client.turnScript = taiChatSearchExpandedTurn
        chat.setInput("What's the top news story today?")
        chat.sendAndAwait()
    } })
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                // turns.value is read as a snapshot taken after previewChat has already finished
                // the send and cancelled its scope.
                model.turns.value.forEach { turn ->
                    TaiTurnRow(turn = turn, expanded = true)
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun TaiChatSearchFailedPreview() {
    // The trailing lambda is previewChat's script parameter, and here it is not wrapped in
    // remember.
    val model = previewChat { client, chat ->
        client.turnScript = taiChatSearchFailedTurn
        chat.setInput("And this morning?")
        chat.sendAndAwait()
    }
    MaterialTheme { Surface { TaiChatScreen(model = model, onBack = {}) } }
}

@Preview(showBackground = true)
@Composable
fun TaiChatMarkdownPreview() {
    // A new MarkdownTurn() is built on every run of the script, so no turn state carries over
    // between compositions.
    val model = previewChat { client, chat ->
        client.turnScript = MarkdownTurn()
        chat.setInput("How does electricity work?")
        chat.sendAndAwait()
    }
    MaterialTheme { Surface { TaiChatScreen(model = model, onBack = {}) } }
}

@Preview
@Composable
fun TaiChatAnsweringPreview() {
    // This scope is never cancelled, so the stream stays parked in awaitCancellation for the life
    // of the preview.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val client = FakeTaiCompanionClient()
    // Streams a partial answer and then never finishes, so the screen stays in the answering state.
    client.streamScript = { _, emit ->
        emit(TaiStreamEvent.Delta("Lightning is a giant spark — a discharge that "))
        emit(TaiStreamEvent.Delta("equalises charge between a cloud and the ground"))
        awaitCancellation()
    }
    val store = TaiCompanionLinkStore()
    // Only streamScript is set on the fake here, and the saved link is previewLink() with
    // streamContract set to 2, which previewChat's link does not set.
    store.save(previewLink().copy(streamContract = 2))
    val model = TaiChatModel(
        client, store, scope,
        digDeeperPollEverySeconds = TaiDigDeeperWire.POLL_SECS,
        nowEpochSeconds = { 1_700_000_000L },
    )
    model.setInput("What is lightning?")
    // send() is used instead of the suspending sendAndAwait(), because this composable is not
    // inside runBlocking and the scripted stream never completes.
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
    // The model gets an empty link store and no pairing call, so nothing is paired when the screen
    // opens.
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

// Preview composables: each renders a screen with a `FakeTaiCompanionClient`-backed model and a
// default `TaiCompanionLinkStore`.

@Composable
fun TaiPairingRefusedPreview() {
    // The pairing block is remembered; the model is built and paired inside it.
    val model = runBlocking(
        block = remember<suspend CoroutineScope.() -> CompanionPairingModel> {
            {
                val client = FakeTaiCompanionClient()
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
                val store = TaiCompanionLinkStore()
                val model = CompanionPairingModel(client, scope, store)
                // The payload has the same fields as the ones in previewPendingPairing and
                // TaiPairingJustPairedPreview (v, kind set from TaiPairPayload.EXPECTED_KIND,
                // endpoint, companion_id, secret), but a different endpoint and companion_id.
                model.setPasted("{\"v\":2,\"kind\":\"${TaiPairPayload.EXPECTED_KIND}\",\"endpoint\":\"http://203.0.113.10:9723\",\"companion_id\":\"deadbeef00000000\",\"secret\":\"abababababababababababababababababababababababababababababababab\"}")
                // pairAndAwait finishes inside runBlocking, so the model reaches the screen with
                // the pairing outcome already recorded.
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
    // previewLink(2) sets labelContract to 2, where every other caller keeps the default of 1.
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
    // Only endpoint and companionId change. endpoint ends in "w-" plus the companionId, e.g.
    // "w-545f177ef1d730d0".
    store.save(previewLink().copy(endpoint = "https://tai.example.com/companion/w-545f177ef1d730d0", companionId = "545f177ef1d730d0"))
    val model = CompanionPairingModel(client, scope, store)
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onBack = {})
        }
    }
}

/**
 * Stops after pairAndAwait without confirming, while TaiPairingJustPairedPreview pastes the same
 * payload and then also calls confirmAndAwait.
 */
private fun previewPendingPairing(): CompanionPairingModel = runBlocking {
    val client = FakeTaiCompanionClient()
    // Unlike previewChat, this scope is never cancelled once the model is built.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val store = TaiCompanionLinkStore()
    val model = CompanionPairingModel(client, scope, store)
    model.setPasted("{\"v\":2,\"kind\":\"${TaiPairPayload.EXPECTED_KIND}\",\"endpoint\":\"http://192.168.1.7:9723\",\"companion_id\":\"c87981c8d35abbbc\",\"secret\":\"abababababababababababababababababababababababababababababababab\"}")
    model.pairAndAwait()
    model
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun TaiPairingConfirmPreview() {
    // The helper runs its runBlocking again each time this composable composes.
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
    val model = runBlocking {
        val client = FakeTaiCompanionClient()
        val store = TaiCompanionLinkStore()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        CompanionPairingModel(client, scope, store).apply {
            setPasted("{\"v\":2,\"kind\":\"${TaiPairPayload.EXPECTED_KIND}\",\"endpoint\":\"http://192.168.1.7:9723\",\"companion_id\":\"c87981c8d35abbbc\",\"secret\":\"abababababababababababababababababababababababababababababababab\"}")
            pairAndAwait()
            // confirmAndAwait runs only after pairAndAwait has returned, following the
            // pair-then-confirm order.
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
        // Every revoke finds the companion out of reach.
        client.revokeScript = taiPairingForgottenLink
        // The store already holds a link, so forgetAndAwait has a saved pairing to act on through
        // the fake's revokeScript.
        val store = TaiCompanionLinkStore().also { it.save(previewLink()) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        CompanionPairingModel(client, scope, store).apply {
            // No pairing step comes first, and forgetting the pre-saved link is the only call
            // made.
            forgetAndAwait()
        }
    }
    MaterialTheme {
        Surface {
            TaiPairingScreen(model = model, onOpenTai = { /* no-op in preview */ })
        }
    }
}

@Preview(widthDp = 360, heightDp = 680)
@Composable
fun TaiChatPickFailedPreview() {
    val model = runBlocking {
        val transport = FakeTaiCompanionClient()
        val store = TaiCompanionLinkStore().apply {
            // The link carries pickContract = 1 on top of previewLink()'s fields.
            save(previewLink().copy(pickContract = 1))
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        // Fixed clock so the preview renders the same every time.
        TaiChatModel(
            transport, store, scope,
            digDeeperPollEverySeconds = TaiDigDeeperWire.POLL_SECS,
            nowEpochSeconds = { 1_700_000_000L },
        ).also { chat ->
            chat.setPreferredRoute("anthropic:claude-opus-5")
            // The pick fails and a fallback answers, so the chat shows the failed route pick.
            transport.turnScript = taiChatPickFailedTurn
            // setPreferredRoute was called before this send, so the failed pick applies to the
            // first route from previewLink.
            chat.setInput("Who's there?")
            chat.sendAndAwait()
            // Cancelling inside the also block means the model that runBlocking returns has no
            // work left running on its scope.
            scope.cancel()
        }
    }
    MaterialTheme {
        Surface {
            TaiChatScreen(
                model = model,
                onBack = {},
                onOpenRoutePick = {},
                onOpenSetup = {},
            )
        }
    }
}

@Preview(widthDp = 360, heightDp = 680)
@Composable
fun TaiRoutePickPreview() {
    val model = runBlocking {
        val store = TaiCompanionLinkStore().apply {
            save(
                previewLink().copy(pickContract = 1)
            )
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        // No nowEpochSeconds is passed here, so TaiChatModel's default clock applies, and no
        // message is sent.
        TaiChatModel(FakeTaiCompanionClient(), store, scope, digDeeperPollEverySeconds = TaiDigDeeperWire.POLL_SECS).also { chat ->
            chat.setPreferredRoute("local:stub-echo:v1")
            // The scope is cancelled right after the route is set, since the route-pick screen
            // only reads state here.
            scope.cancel()
        }
    }
    MaterialTheme {
        Surface {
            TaiRoutePickScreen(model = model, onBack = {})
        }
    }
}

// ── Memory preview ────────────────────────────────────────────────────────────

private fun previewFacts(now: Long): List<TaiFact> = listOf(
    TaiFact(
        id = "f-1",
        text = "Robin wants fees explained in sats, never in dollars.",
        provenance = TaiTrust.USER_SAID,
        sourceTurnId = "t-1",
        tier = TaiFactTier.PINNED,
        createdAt = now - 4 * 86_400L,
        expiresAt = null,
        userEditedAt = null,
    ),
    TaiFact(
        id = "f-2",
        text = "Robin runs a node at home and keeps channels open for months.",
        provenance = TaiTrust.TAI_INFERRED,
        sourceTurnId = null,
        tier = TaiFactTier.PINNED,
        createdAt = now - 2 * 86_400L,
        expiresAt = null,
        userEditedAt = now - 86_400L,
    ),
    TaiFact(
        id = "f-3",
        text = "The going rate for a routing answer is about 40 sats.",
        provenance = TaiTrust.MARKET_DERIVED,
        sourceTurnId = "t-9",
        tier = TaiFactTier.QUARANTINED,
        createdAt = now - 86_400L,
        expiresAt = now + 3 * 86_400L,
        userEditedAt = null,
    ),
    TaiFact(
        id = "f-4",
        text = "Robin prefers the Anthropic route for long answers.",
        provenance = TaiTrust.PROVIDER_DERIVED,
        sourceTurnId = null,
        tier = TaiFactTier.QUARANTINED,
        createdAt = now,
        expiresAt = now + 86_400L,
        userEditedAt = null,
    ),
)

/**
 * The memory model gets its own new Unconfined scope, because previewChat has already cancelled
 * the chat model's scope.
 */
private fun previewMemory(model: TaiChatModel, store: TaiFactStore): TaiMemoryModel =
    TaiMemoryModel(model, store, CoroutineScope(SupervisorJob() + Dispatchers.Unconfined))

/** Memory with known facts, after the chat has been asked to remember one. */
@Preview(name = "tai memory", showBackground = true, heightDp = 700)
@Composable
fun TaiMemoryPreview() {
    val chat = previewChat { _, model ->
        model.setInput("Remember that I like fees explained in sats.")
        model.sendAndAwait()
    }
    // now is in epoch seconds (millis / 1000), matching previewFacts' offsets of 86_400 seconds
    // per day. With now = 2_000_000, f-1 was created at 1_654_400 and f-3 expires at 2_259_200.
    // This clock is the real one, not the chat's fixed 1_700_000_000.
    val now = System.currentTimeMillis() / 1000
    // Seeds four facts: two PINNED with expiresAt = null and two QUARANTINED with an expiresAt in
    // the future, each with a different TaiTrust provenance.
    val memory = previewMemory(chat, InMemoryTaiFactStore(previewFacts(now)))
    // Any activity-result launcher registered under TaiMemoryScreen resolves against
    // PreviewActivityResultHost, whose launches go nowhere.
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme {
            Surface {
                TaiMemoryScreen(memory, {}, {})
            }
        }
    }
}

/**
 * Memory whose fact store refused to load, so the reason is shown in place of the facts.
 */
@Preview(name = "memory refused", showBackground = true, heightDp = 700)
@Composable
fun TaiMemoryRefusedPreview() {
    val chat = previewChat()
    // The store reports a torn refusal instead of loading any facts.
    val refusing = InMemoryTaiFactStore()
    // loadRefusal is set before the store is handed to previewMemory, so the refusal is already
    // present when the memory model gets the store.
    refusing.loadRefusal = TaiFactRefusal(
        TaiFactRefusal.Kind.TORN,
        "what tai remembered is on this phone but the seal on it didn't match, so it can't be opened. " +
            "It was set aside, not deleted — tai's memory starts fresh from here.",
    )
    val memory = previewMemory(chat, refusing)

    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme {
            Surface {
                TaiMemoryScreen(memory, {}, {})
            }
        }
    }
}

/** Erase, hosted shape: the memory screen with a companion link on the provisioning door host. */
@Preview(showBackground = true, name = "Erase: hosted (consent)")
@Composable
fun TaiEraseHostedPreview() {
    // The endpoint is built on TaiProvisioningDoor.DOOR_HOST and reaches TaiMemoryModel through
    // the trailing { link } lambda, not through the chat's link store, which holds previewLink's
    // http endpoint.
    val link =
        previewLink().copy(endpoint = "https://${TaiProvisioningDoor.DOOR_HOST}/companion/w-0123456789ab")
    val chat = previewChat()
    val model =
        TaiMemoryModel(
            chat,
            InMemoryTaiFactStore(),
            CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
        ) { link }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme { Surface { TaiMemoryScreen(model, onBack = {}, onChat = {}, showSystemBars = true) } }
    }
}

/** Erase, own-mac shape. */
@Preview(showBackground = true, name = "Erase: own mac (command)")
@Composable
fun TaiEraseOwnMacPreview() {
    // No link lambda is passed here, so TaiMemoryModel uses its default for that parameter, next
    // to a chat paired through previewLink.
    val model = previewMemory(previewChat(), InMemoryTaiFactStore())
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides PreviewActivityResultHost) {
        MaterialTheme { Surface { TaiMemoryScreen(model, onBack = {}, onChat = {}, showSystemBars = true) } }
    }
}

/** The chat screen with the dig-deeper card opened on the last turn. */
@Preview(showBackground = true, name = "Chat: dig deeper card")
@Composable
fun TaiChatDigDeeperCardPreview() {
    // Turns on the three dig-deeper inputs that previewChat exposes: hire lane on, 250_000 msat
    // (250 sats at 1_000 msat per sat) in the envelope gate, and market store alive.
    val model =
        previewChat(hireArmed = true, envelopeRemainingMsat = 250_000L, marketAlive = true) { client, m ->
            client.turnScript = DigDeeperCardAnthropicTurn()
            m.setInput("what is a channel?")
            m.sendAndAwait()
            // digDeeperConfirmAndAwait is never called, so no dig-deeper scripts are set on the
            // fake.
            m.digDeeper(m.turns.value.last())
        }
    Surface { TaiChatScreen(model, onBack = {}, onMemory = {}) }
}

// Chat after one scripted turn, then a confirmed dig-deeper on the last turn.
@Preview(name = "Tai · hired answer", showBackground = true)
@Composable
fun TaiChatHiredAnswerPreview() {
    // The envelope here is 5_000_000 msat, that is 5_000 sats, twenty times the card preview's
    // 250_000.
    val model = previewChat(
        paired = true,
        hireArmed = true,
        envelopeRemainingMsat = 5_000_000L,
        marketAlive = true,
        script = remember<suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit> {
            { fake, chat ->
                fake.turnScript = HiredAnswerTurn()
                chat.setInput("what is a channel?")
                chat.sendAndAwait()
                chat.digDeeper(chat.turns.value.last())
                // Both dig-deeper scripts are assigned after digDeeper() and before
                // digDeeperConfirmAndAwait(), so the confirm's calls to the fake go through them.
                fake.digDeeperScript = HiredAnswerDigDeeperCall()
                fake.digDeeperResultScript = HiredAnswerPollCall()
                chat.digDeeperConfirmAndAwait()
            }
        },
    )
    Surface { TaiChatScreen(model, onBack = {}, onOpenPairing = {}) }
}

// Same flow as the hired-answer preview, with the lost-hire scripts.
@Preview(name = "Tai · hire lost (FAIL)", showBackground = true)
@Composable
fun TaiChatHireLostPreview() {
    val model = previewChat(
        paired = true,
        hireArmed = true,
        envelopeRemainingMsat = 5_000_000L,
        marketAlive = true,
        script = remember<suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit> {
            { fake, chat ->
                fake.turnScript = HireLostTurn()
                chat.setInput("what is a channel?")
                chat.sendAndAwait()
                chat.digDeeper(chat.turns.value.last())
                // Same order as the hired-answer preview, with the lost-hire scripts in place for
                // the confirm.
                fake.digDeeperScript = HireLostDigDeeperCall()
                fake.digDeeperResultScript = HireLostPollCall()
                chat.digDeeperConfirmAndAwait()
            }
        },
    )
    Surface { TaiChatScreen(model, onBack = {}, onOpenPairing = {}) }
}

// Consent prompt for the hosted agent.
@Preview(name = "Tai · consent (Haiku)", showBackground = true)
@Composable
fun TaiConsentHostedPreview() {
    // TaiConsentScreen takes no model, and its road argument picks the Hosted or McpDoor variant.
    MaterialTheme { TaiConsentScreen(road = TaiConsentRoad.Hosted, onAccept = {}, onDecline = {}, onOpenPrivacy = {}) }
}

// Consent prompt for the offline MCP door.
@Preview(name = "Tai · consent (MCP offline)", showBackground = true)
@Composable
fun TaiConsentMcpDoorPreview() {
    MaterialTheme {
        TaiConsentScreen(road = TaiConsentRoad.McpDoor, onAccept = {}, onDecline = {}, onOpenPrivacy = {})
    }
}

/**
 * Builds the model inside runBlocking. paired saves previewLink(), and hireArmed,
 * envelopeRemainingMsat and marketAlive seed the in-memory hire lane, envelope gate and dig-deeper
 * store. The script then runs to completion, the scope is cancelled, and the model is returned.
 * The defaults give a paired chat with the hire lane off, a null envelope, a dead market and no
 * turns.
 */
private fun previewChat(
  paired: Boolean = true,
  hireArmed: Boolean = false,
  envelopeRemainingMsat: Long? = null,
  marketAlive: Boolean = false,
  script: suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit = { _, _ -> }
): TaiChatModel = runBlocking {
  val client = FakeTaiCompanionClient()
  val store = TaiCompanionLinkStore().apply { if (paired) { save(previewLink()) } }
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
  val model = TaiChatModel(
    client = client,
    scope = scope,
    linkStore = store,
    nowEpochSeconds = { 1_700_000_000L },
    hireLane = InMemoryHireLaneStore(initiallyOn = hireArmed),
    envelopeGate = InMemoryEnvelopeGate(remaining = envelopeRemainingMsat),
    digDeeperStore = InMemoryDigDeeperStore(initiallyAlive = marketAlive),
    digDeeperPollEverySeconds = TaiDigDeeperWire.POLL_SECS,
  )
  // script runs on the runBlocking thread, and because the scope is Unconfined, work the model
  // launches starts on that thread too.
  script(client, model)
  // Cancelling here stops anything the script left running, such as polling, so the screen sees
  // the state exactly as the script left it.
  scope.cancel()
  model
}

/**
 * Fixed link with an http endpoint and two routes. companionStaticPub and phoneStaticPub are each
 * 64-character strings made by repeating a two-character string 32 times.
 */
private fun previewLink(labelContract: Int = 1): TaiCompanionLink = TaiCompanionLink(
  endpoint = "http://192.168.1.7:9723",
  companionId = "c87981c8d35abbbc",
  deviceId = "preview-device",
  routes = listOf("anthropic:claude-opus-5", "local:stub-echo:v1"),
  labelContract = labelContract,
  pairedAt = 1_700_000_000L,
  companionStaticPub = "04".repeat(32),
  phoneStaticPub = "05".repeat(32),
)

@Composable
public fun TaiGatePreview() {
  // The gate screen needs only the onTurnOn callback and no model.
  MaterialTheme {
    TaiGateScreen(onTurnOn = {})
  }
}

/**
 * The pairing model and the turn-on model share one scope, which is never cancelled, and
 * consentGiven always returns true.
 */
private fun previewTurnOn(outcome: TaiProvisioningOutcome?): TaiTurnOnModel {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
  return TaiTurnOnModel(
    pairing =
      CompanionPairingModel(
        client = FakeTaiCompanionClient(),
        scope = scope,
        linkStore = TaiCompanionLinkStore(),
      ),
    scope = scope,
    // Without an outcome, provisioning never finishes and the screen stays in progress.
    knock = { outcome ?: awaitCancellation() },
    consentGiven = { true },
  )
}

@Composable
public fun TaiTurnOnProgressPreview() {
  // This is the one caller that passes null, so knock stays suspended.
  val model = previewTurnOn(null)
  MaterialTheme { Surface { TaiTurnOnScreen(model, {}, {}, {}, {}) } }
}

/*
 * Preview composables for the Tai chat screen in the answered and exhausted
 * states. Each preview scripts a fake companion client, sends its turns
 * through the chat model and shows the chat screen inside the theme and a
 * surface.
 */

@Composable
fun TaiChatAnsweredPreview() {
    // turnScript is swapped between the two sends, so each send goes through its own script, and
    // the second question follows up the first.
    val model =
        previewChat(
            script = { client, chat ->
                client.turnScript = AnsweredAnthropicTurn(); chat.setInput("What is a sat?"); chat.sendAndAwait()
                client.turnScript = AnsweredStubEchoTurn(); chat.setInput("And who answered that?"); chat.sendAndAwait()
            },
        )
    MaterialTheme {
        Surface {
            // The preview only renders state.
            TaiChatScreen(model = model)
        }
    }
}

// A single turn against a fake client scripted for the exhausted state.
@Composable
fun TaiChatExhaustedPreview() {
    val model =
        previewChat(
            script = { client, chat ->
                client.turnScript = ExhaustedTurn()
                chat.setInput("Anyone home?"); chat.sendAndAwait()
            },
        )
    MaterialTheme {
        Surface {
            TaiChatScreen(model = model)
        }
    }
}

/** Previews have no activity: a registry owner whose launches go nowhere. */
private object PreviewActivityResultHost : ActivityResultRegistryOwner {
    /**
     * onLaunch returns Unit and never dispatches a result, so a launched contract's result
     * callback never fires.
     */
    override val activityResultRegistry: ActivityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?,
        ) = Unit
    }
}
