package com.pelriren.wallet.ui.tai.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.pelriren.wallet.ui.tai.CompanionPairingModel
import com.pelriren.wallet.ui.tai.FakeTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiChatModel
import com.pelriren.wallet.ui.tai.TaiChatScreen
import com.pelriren.wallet.ui.tai.TaiCompanionLinkStore
import com.pelriren.wallet.ui.tai.TaiPairingScreen
import com.pelriren.wallet.ui.tai.TaiTurnRow
import kotlinx.coroutines.cancel

// Previews: fixture data only. Scripted replies go through
// FakeTaiCompanionClient, so the previews drive the real TaiChatModel send
// path end to end.

/** Spend comparison plan used by the scripted wallet replies. */
private const val SPEND_PLAN =
    "{\"plan\":{\"queries\":[" +
        "{\"id\":\"q1\",\"source\":\"ai_spend\",\"filter\":{\"period\":{\"rel\":\"this_month\"}},\"op\":{\"agg\":\"sum\"}}," +
        "{\"id\":\"q2\",\"source\":\"ai_spend\",\"filter\":{\"period\":{\"rel\":\"last_month\"}},\"op\":{\"agg\":\"sum\"}}," +
        "{\"id\":\"c1\",\"compare\":{\"a\":\"q1\",\"b\":\"q2\"}}],\"bind\":{" +
        "\"A1\":\"q1.usd\",\"A2\":\"q2.usd\",\"V1\":\"c1.verdict\",\"R1\":\"c1.change_pct\"}}}"

/** Answer template bound to the outputs of [SPEND_PLAN]. */
private const val SPEND_TEMPLATE =
    "You've spent ⟨A1⟩ on models this month — " +
        "⟨V1|more:more than|less:less than|same:about the same as⟩ " +
        "last month's ⟨A2⟩ (⟨R1⟩)."

// Fixed instants for the fixture rows: one in the current month and one in
// the previous month, relative to TS_NOW in the preview calendar.
private const val TS_THIS_MONTH = 1_786_500_000L
/**
 * TS_LAST_MONTH sits 3_500_800 s (about 40.5 days) before TS_NOW and TS_THIS_MONTH 1_000_800 s
 * (about 11.6 days) before it. Offsets added to these, up to +7200 in the payment fixtures, must
 * not carry a row across a month edge.
 */
private const val TS_LAST_MONTH = 1_784_000_000L
/**
 * previewLink uses this same instant as pairedAt, and the chat model's clock returns
 * it too.
 */
private const val TS_NOW = 1_787_500_800L // "now" for `this_month` resolution

/**
 * Period resolution runs against this zone and `now`, so changing either can move the fixture
 * instants into a different month.
 */
private val previewCalendar = WalletCalendar(
    zone = java.time.ZoneId.of("America/New_York"),
    firstDayOfWeek = java.time.DayOfWeek.SUNDAY,
    now = java.time.Instant.ofEpochSecond(TS_NOW),
)

/** A linked companion advertising [walletLane] as its wallet lane version. */
private fun previewLink(walletLane: Int? = 1) =
    com.pelriren.wallet.ui.tai.TaiCompanionLink(
        endpoint = "http://192.168.1.7:9723",
        companionId = "c87981c8d35abbbc",
        deviceId = "preview-device",
        routes = listOf("anthropic:claude-opus-5", "local:stub-echo:v1"),
        labelContract = 1,
        pairedAt = 1_787_500_800,
        walletLaneContract = walletLane,
    )

/** Canned ledger fixtures: this month's sends (one still pending), an inbound
 * on-chain row from last month, and the balance tile figures. */
private fun previewLedger(complete: Boolean = true) = WalletLedgerSnapshot(
    payments = listOf(
        WalletPaymentRecord(
            key = "p1", inbound = false, status = "succeeded",
            amountMsat = 40_000_000, kind = "bolt12", unixTimestamp = TS_THIS_MONTH,
            payerNote = "hekte:render:job-42", skimmedMsat = 2_000_000,
        ),
        WalletPaymentRecord(
            key = "p2", inbound = false, status = "succeeded",
            amountMsat = 15_000_000, kind = "bolt11", unixTimestamp = TS_THIS_MONTH + 3600,
            payerNote = null, skimmedMsat = 1_000_000,
        ),
        WalletPaymentRecord(
            key = "p3", inbound = true, status = "succeeded",
            amountMsat = null, kind = "onchain", unixTimestamp = TS_LAST_MONTH,
            payerNote = null, skimmedMsat = null,
        ),
        WalletPaymentRecord(
            key = "p4", inbound = false, status = "pending",
            amountMsat = 5_000_000, kind = "bolt11", unixTimestamp = TS_THIS_MONTH + 7200,
            payerNote = null, skimmedMsat = null,
        ),
    ),
    figures = WalletBalanceFigures(
        onchainSats = 54_321, spendableOnchainSats = 54_321, lightningSats = 120,
    ),
    complete = complete,
)

/** Per-turn $ seals: two from this month (one without a reported $, from a
 * local model) and one from last month that must stay out of a this_month
 * total. */
private fun previewSeals() = listOf(
    WalletLedgerSeal(
        id = "t1", ts = TS_THIS_MONTH + 100,
        route = "anthropic:claude-opus-5",
        cost = WalletTurnCost(usdEstimate = 0.03),
    ),
    WalletLedgerSeal(
        id = "t2", ts = TS_THIS_MONTH + 200,
        route = "local:stub-echo:v1",
        cost = WalletTurnCost(),
    ),
    WalletLedgerSeal(
        id = "t3", ts = TS_LAST_MONTH + 100,
        route = "anthropic:claude-opus-5",
        cost = WalletTurnCost(usdEstimate = 0.11),
    ),
)

/** Builds a chat model over the fake client, sends an opening question, then
 * runs [script] against the client and the model. */
private fun previewWalletChat(
    laneOn: Boolean = true,
    ledger: WalletLedgerView = previewLedger(),
    script: suspend (FakeTaiCompanionClient, TaiChatModel) -> Unit,
): TaiChatModel = kotlinx.coroutines.runBlocking {
    // A fresh client, link store and scope for each preview, so scripted replies never leak
    // between previews.
    val client = FakeTaiCompanionClient()
    val links = TaiCompanionLinkStore()
    links.save(previewLink())
    // Unconfined runs launched work straight away on the runBlocking thread. SupervisorJob keeps
    // one failed child from cancelling the rest.
    val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Unconfined,
    )
    // The clock and the calendar both resolve to TS_NOW, so `this_month` means the same period to
    // the chat model and to the fixtures.
    val model = TaiChatModel(
        client = client,
        scope = scope,
        linkStore = links,
        nowEpochSeconds = { TS_NOW },
        walletLane = WalletLaneModel(InMemoryWalletLaneStore(laneOn), scope),
        walletLedger = chatPreviewLedger(ledger),
        walletCalendar = { previewCalendar },
        digDeeperPollEverySeconds = com.pelriren.wallet.ui.tai.TaiDigDeeperWire.POLL_SECS,
    )
    // The script is installed before the first send. It stays in effect until a preview's own
    // script replaces it.
    client.turnScript = chatPreviewOutcome
    // This opening general turn means every wallet answer renders after an earlier, unrelated
    // exchange.
    model.setInput("What is a sat?")
    model.sendAndAwait()
    script(client, model)
    // The preview is rendered once; stop the model's background work.
    scope.cancel()
    model
}

/**
 * This preview uses the answered spend path: the reply carries a plan and a template in place of
 * plain text.
 */
@Preview
@Composable
fun TaiChatWalletAnsweredPreview() {
    val model = previewWalletChat(script = { client, m ->
        client.turnScript = answeredPreviewOutcome
        m.setInput("what have I spent on models this month?")
        m.sendAndAwait()
    })
    MaterialTheme {
        Surface {
            TaiChatScreen(
                model = model, onBack = {}, onOpenPairing = {},
            )
        }
    }
}

/**
 * Same scripted plan and template as the answered preview. Only the question text differs, and
 * only the transcript rows are rendered.
 */
@Preview
@Composable
fun TaiChatWalletDegradedPreview() {
    // Renders the transcript rows directly instead of the full chat screen.
    val model = previewWalletChat(script = { client, m ->
        client.turnScript = degradedPreviewOutcome
        m.setInput("compare this month's model spend to last month")
        m.sendAndAwait()
    })
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                for (turn in model.turns.value) TaiTurnRow(turn, true)
            }
        }
    }
}

/**
 * The reply's plan names a counterparty the question never mentions, so it is refused whole.
 */
@Preview
@Composable
fun TaiChatWalletRefusedPreview() {
    val model = previewWalletChat(script = { client, m ->
        client.turnScript = refusedPreviewOutcome
        m.setInput("how much did I send my friend this month?")
        m.sendAndAwait()
    })
    MaterialTheme {
        Surface {
            TaiChatScreen(
                model = model, onBack = {}, onOpenPairing = {},
            )
        }
    }
}

/**
 * No new turn script is set, so the wallet question still gets the plain-text answer scripted in
 * previewWalletChat.
 */
@Preview
@Composable
fun TaiChatWalletMomentPreview() {
    // Lane off: the wallet question is asked while the wallet lane is disabled.
    val model = previewWalletChat(laneOn = false, script = { _, m ->
        m.setInput("what did I spend on fees this month?")
        m.sendAndAwait()
    })
    MaterialTheme {
        Surface {
            TaiChatScreen(
                model = model, onBack = {}, onOpenPairing = {},
            )
        }
    }
}

/**
 * The pairing screen and the wallet lane share one scope and one link store holding a single saved
 * link.
 */
private fun previewPairing(laneOn: Boolean, walletLane: Int? = 1): Pair<
    CompanionPairingModel, WalletLaneModel,
> {
    val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Unconfined,
    )
    val links = TaiCompanionLinkStore()
    links.save(previewLink(walletLane))
    val companion = CompanionPairingModel(FakeTaiCompanionClient(), scope, links)
    val wallet = WalletLaneModel(InMemoryWalletLaneStore(laneOn), scope)
    return companion to wallet
}

@Preview
@Composable
fun TaiPairingWalletLanePreview() {
    val (companion, wallet) = previewPairing(laneOn = false)
    MaterialTheme { Surface { TaiPairingScreen(companion, onBack = {}, walletLane = wallet) } }
}

@Preview
@Composable
fun TaiPairingWalletLaneNotReadyPreview() {
    // The lane is switched on, but the linked companion advertises no wallet lane version.
    val (companion, wallet) = previewPairing(laneOn = true, walletLane = null)
    MaterialTheme { Surface { TaiPairingScreen(companion, onBack = {}, walletLane = wallet) } }
}

// ---------- the Tai single-wallet Ledger surface ----------

@Preview
@Composable
fun TaiLedgerWelcomeRowPreview() {
    // A single "welcome" seal from the market this month, with no payments.
    val seals = listOf(
        WalletLedgerSeal(
            id = "w1", ts = TS_THIS_MONTH + 300,
            route = "hekte:market",
            cost = WalletTurnCost(paidMsat = 0, funding = "welcome"),
        ),
    )
    // A zero-token "welcome" seal is the only input. The ledger has no payments and no balance.
    val model = TaiLedgerModel.compute(
        period = WalletLedgerPeriod.THIS_MONTH,
        seals = seals,
        ledger = WalletLedgerSnapshot(payments = emptyList(), figures = null, complete = true),
        calendar = previewCalendar,
    )
    MaterialTheme { Surface { TaiLedgerScreen(model, {}, {}) } }
}

@Preview
@Composable
fun TaiLedgerPreview() {
    // This month's view over the fixture seals and payments.
    val model = TaiLedgerModel.compute(
        period = WalletLedgerPeriod.THIS_MONTH,
        seals = previewSeals(),
        ledger = previewLedger(),
        calendar = previewCalendar,
    )
    MaterialTheme { Surface { TaiLedgerScreen(model, {}, {}) } }
}

@Preview
@Composable
fun TaiLedgerEmptyPreview() {
    // Empty state: no seals, no payments, no balance, and a completed fetch.
    val model = TaiLedgerModel.compute(
        period = WalletLedgerPeriod.ALL,
        seals = emptyList(),
        ledger = WalletLedgerSnapshot(payments = emptyList(), figures = null, complete = true),
        calendar = previewCalendar,
    )
    MaterialTheme { Surface { TaiLedgerScreen(model, {}, {}) } }
}

@Preview
@Composable
fun TaiLedgerHistoryIncompletePreview() {
    // The payment ledger hasn't loaded yet, while the $ seals are available.
    val model = TaiLedgerModel.compute(
        period = WalletLedgerPeriod.THIS_MONTH,
        seals = previewSeals(),
        ledger = WalletLedgerSnapshot.UNLOADED,
        calendar = previewCalendar,
    )
    MaterialTheme { Surface { TaiLedgerScreen(model, {}, {}) } }
}
