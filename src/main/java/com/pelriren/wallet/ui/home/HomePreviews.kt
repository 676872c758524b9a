/*
 * Renders Compose previews of HomeScreen, each from one HomeUiState snapshot built by scripting a
 * FakeWalletEngine and a HomeModel. previewState creates the engine, a throwaway scope and the
 * model. It then runs the caller's script, cancels the scope and reads uiState once. Each preview
 * first sets scripted balances, history or channels on the engine, then drives the model through
 * onEngineState, refresh and sometimes dismissSetupCard or pumpOnce. row shortens Payment fixture
 * construction.
 */
package com.pelriren.wallet.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.ChannelInfo
import com.pelriren.wallet.engine.EngineEvent
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Drives a fresh [HomeModel] into the desired scene and returns its
 * [HomeUiState] snapshot. The engine is a real [FakeWalletEngine]; `runBlocking`
 * blocks until the script has finished so the preview function returns a
 * populated snapshot synchronously.
 */
private fun previewState(
    clock: () -> Long = { 1_700_000_000L },
    script: suspend (FakeWalletEngine, HomeModel) -> Unit,
): HomeUiState = runBlocking {
    // A new engine per call keeps scripted data from leaking between previews.
    val engine = FakeWalletEngine()
    // Cancelled as soon as the script is done; only a single snapshot is read.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    // With Unconfined for io and main, coroutines the model launches start on the calling thread
    // and run until their first suspension. The injected clock and the fixed Locale.US keep the
    // output the same on any device.
    val model = HomeModel(
        engine = engine,
        scope = scope,
        io = Dispatchers.Unconfined,
        main = Dispatchers.Unconfined,
        nowEpochSeconds = clock,
        locale = Locale.US,
    )
    // The script must finish before the scope is cancelled, or work it launched could be cut off
    // before the snapshot is taken.
    script(engine, model)
    scope.cancel()
    // The snapshot is read after cancellation with btcUnit false for every preview.
    model.uiState(btcUnit = false)
}

/**
 * Only the fields the previews vary are parameters. txid and confirmedHeight default to null, and
 * the remaining Payment arguments are always null.
 */
private fun row(
    key: String,
    inbound: Boolean,
    status: PaymentStatus,
    amountMsat: Long?,
    kind: PaymentKind,
    ts: Long,
    txid: String? = null,
    confirmedHeight: Int? = null,
): Payment = Payment(
    key,
    inbound,
    status,
    amountMsat,
    kind,
    ts,
    null,
    txid,
    confirmedHeight,
    null,
    null,
)

@Preview(showBackground = true)
@Composable
fun HomePreviewFreshWallet() {
    val state = previewState { engine, model ->
        engine.scriptedBalances = Balances(0, 0, 0, 0, 0)
        model.onEngineState(EngineState.Ready)
        model.refresh()
    }
    MaterialTheme { Surface { HomeScreen(state) } }
}

@Preview(showBackground = true)
@Composable
fun HomePreviewBusyWallet() {
    val state = previewState { engine, model ->
        engine.scriptedBalances = Balances(21_000, 20_000, 39_800, 1, 5_000_000)
        // Rows are ordered newest first, from 1_699_999_990 down to 1_699_980_000. The first row's
        // key and 39_800_000 msat match the PaymentReceived event pushed below.
        engine.scriptedHistory += listOf(
            row("pay0001aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", true, PaymentStatus.Succeeded, 39_800_000, PaymentKind.Bolt11, 1_699_999_990),
            row("pay0002bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", false, PaymentStatus.Succeeded, 5_000_000, PaymentKind.Bolt12, 1_699_999_800),
            row("pay0003cccccccccccccccccccccccccccccccc", true, PaymentStatus.Pending, 2_000_000, PaymentKind.Bolt11, 1_699_999_700),
            row("pay0004dddddddddddddddddddddddddddddddd", false, PaymentStatus.Pending, 800_000_000, PaymentKind.Onchain, 1_699_999_600, txid = "f4184fc596403b9d638783cf57adfe4c75c605f6356fbc91338530e9831e9e16"),
            row("pay0005eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", true, PaymentStatus.Expired, 1_000_000, PaymentKind.Bolt11, 1_699_990_000),
            row("pay0006ffffffffffffffffffffffffffffffff", false, PaymentStatus.Failed, 3_000_000, PaymentKind.Bolt11, 1_699_980_000),
        )
        model.onEngineState(EngineState.Ready)
        model.dismissSetupCard()
        model.refresh()
        // Deliver a received-payment event and let the model process it once.
        engine.pushEvent(EngineEvent.PaymentReceived("pay0001aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 39_800_000, 200_000))
        // pumpOnce processes the one queued event before the script returns and the scope is
        // cancelled.
        model.pumpOnce(0L)
    }
    MaterialTheme { Surface { HomeScreen(state) } }
}

@Preview(showBackground = true)
@Composable
fun HomePreviewUnknownBalance() {
    // No balances are scripted here, so the engine keeps its defaults and the state is Starting
    // rather than Ready.
    val state = previewState { engine, model ->
        model.onEngineState(EngineState.Starting)
        model.refresh()
    }
    MaterialTheme { Surface { HomeScreen(state) } }
}

@Preview(showBackground = true)
@Composable
fun HomePreviewDeadChannel() {
    // Because the clock lambda reads this var, later changes to now are seen by the model on its
    // next clock read.
    var now = 1_700_000_000L
    val state = previewState(clock = { now }) { engine, model ->
        engine.scriptedBalances = Balances(0, 0, 250_000, 1, 0)
        // The channel is usable and has its 6 required confirmations, yet ready is false.
        // Outbound is 250_000_000 msat (250,000 sat), half of the 500,000 sat capacity.
        engine.scriptedChannels += ChannelInfo(
            userChannelId = "chan0001",
            peerNodeId = "02deadpeer",
            capacitySats = 500_000,
            outboundMsat = 250_000_000,
            inboundMsat = 250_000_000,
            usable = true,
            ready = false,
            confirmationsRequired = 6,
            confirmations = 6,
        )
        model.onEngineState(EngineState.Ready)
        model.dismissSetupCard()
        model.refresh()
        // Advance the preview clock before the second refresh.
        now += 1_860
        // The second refresh reads 1_700_001_860, which is 31 minutes after the first one.
        model.refresh()
    }
    MaterialTheme { Surface { HomeScreen(state) } }
}
