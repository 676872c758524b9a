package com.pelriren.wallet.ui.tai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.money.TaiTrust
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

@Preview(widthDp = 360, heightDp = 680)
@Composable
fun TaiChatPickFailedPreview() {
    // runBlocking finishes every step below before composition starts, so the screen's first frame
    // already shows the failed turn.
    val model = runBlocking {
        val transport = FakeTaiCompanionClient()
        val store = TaiCompanionLinkStore().apply {
            save(previewLink().copy(consentVersion = 1))
        }
        // Unconfined runs launched work on the calling thread until its first suspension, and
        // SupervisorJob keeps one failing child from cancelling its siblings.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        // Fixed clock so the preview renders the same every time.
        TaiChatModel(transport, scope, store, { 1_700_000_000L }).also { chat ->
            chat.setPreferredRoute("anthropic:claude-opus-5")
            // Every scripted turn fails, so the chat shows the failed route pick.
            transport.setTurnScript { throw IllegalStateException("route pick failed") }
            chat.setInput("Who's there?")
            chat.sendAndAwait()
            // Cancelling after the turn stops any work still pending in the scope, so nothing
            // keeps running once the preview is built.
            scope.cancel()
        }
    }
    MaterialTheme {
        Surface {
            TaiChatScreen(
                model = model,
                onBack = {},
                onOpenRoutePick = {},
                onOpenOnboarding = {},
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
                previewLink().copy(
                    consentVersion = 1,
                    routeConsentVersion = 1,
                    allowedRouteIds = listOf("anthropic:claude-opus-5"),
                )
            )
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        TaiChatModel(FakeTaiCompanionClient(), scope, store).also { chat ->
            chat.setPreferredRoute("local:stub-echo:v1")
            // Cancelled straight away: this preview needs only the stored link and the preferred
            // route, not any running work.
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
        trust = TaiTrust.USER_SAID,
        conversationId = "t-1",
        tier = TaiFactTier.PINNED,
        createdAtSeconds = now - 4 * 86_400L,
        expiresAtSeconds = null,
        pinnedAtSeconds = null,
    ),
    TaiFact(
        id = "f-2",
        text = "Robin runs a node at home and keeps channels open for months.",
        trust = TaiTrust.TAI_INFERRED,
        conversationId = null,
        tier = TaiFactTier.PINNED,
        createdAtSeconds = now - 2 * 86_400L,
        expiresAtSeconds = null,
        pinnedAtSeconds = now - 86_400L,
    ),
    TaiFact(
        id = "f-3",
        text = "The going rate for a routing answer is about 40 sats.",
        trust = TaiTrust.MARKET_DERIVED,
        conversationId = "t-9",
        tier = TaiFactTier.QUARANTINED,
        createdAtSeconds = now - 86_400L,
        expiresAtSeconds = now + 3 * 86_400L,
        pinnedAtSeconds = null,
    ),
    TaiFact(
        id = "f-4",
        text = "Robin prefers the Anthropic route for long answers.",
        trust = TaiTrust.PROVIDER_DERIVED,
        conversationId = null,
        tier = TaiFactTier.QUARANTINED,
        createdAtSeconds = now,
        expiresAtSeconds = now + 86_400L,
        pinnedAtSeconds = null,
    ),
)

/**
 * Same supervised Unconfined setup as the chat previews, so memory work starts inline on the
 * caller's thread up to its first suspension.
 */
private fun previewMemory(model: TaiChatModel, store: TaiFactStore): TaiMemoryModel =
    TaiMemoryModel(model, store, CoroutineScope(SupervisorJob() + Dispatchers.Unconfined))
