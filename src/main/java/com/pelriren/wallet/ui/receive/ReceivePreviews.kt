/*
 * Compose previews for the receive screens, each rendering a state produced by a real ReceiveModel
 * driven over a FakeWalletEngine. Each preview calls previewState with a script and flags, then
 * wraps the resulting ReceiveUiState in MaterialTheme and Surface. previewState builds the model
 * on unconfined dispatchers with a fixed clock and US locale, marks the engine Ready, runs the
 * script against the fake, cancels the model's scope and snapshots uiState. Scripts differ mainly
 * in which model calls they make and which fake fields they set before minting.
 */
package com.pelriren.wallet.ui.receive

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.JitProbeDecision
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.WalletEngine
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Compose `@Preview`s over [ReceiveScreen]. Each preview builds one `uiState()` by
 * running a script against a [ReceiveModel] backed by a [FakeWalletEngine].
 */
private fun previewState(
    hasJitLsp: Boolean = true,
    jitProbe: JitProbeDecision = JitProbeDecision.Probe,
    grouped: Boolean = false,
    notificationsDenied: Boolean = false,
    wrap: (FakeWalletEngine) -> WalletEngine = { it },
    script: suspend FakeWalletEngine.(ReceiveModel) -> Unit,
): ReceiveUiState = runBlocking {
    val fake = FakeWalletEngine()
    // SupervisorJob keeps one failing child from cancelling its siblings, and
    // Dispatchers.Unconfined starts launched work in the calling thread, so the model's coroutines
    // advance inside runBlocking without a separate dispatcher thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val model = ReceiveModel(
        engine = wrap(fake),
        scope = scope,
        io = Dispatchers.Unconfined,
        main = Dispatchers.Unconfined,
        nowEpochSeconds = { 1_700_000_000L },
        locale = Locale.US,
        hasJitLsp = hasJitLsp,
        jitProbe = jitProbe,
    )
    // Delivered before the script, so every script step runs with the model already holding the
    // Ready engine state.
    model.onEngineState(EngineState.Ready)
    // The script runs with the fake as receiver, so it can set scripted fields on the fake and
    // call the model in the same block.
    fake.script(model)
    // Cancelling here stops any coroutine still suspended, so the snapshot below shows only what
    // finished while the script ran.
    scope.cancel()
    model.uiState(grouped = grouped, notificationsDenied = notificationsDenied)
}

@Preview(name = "1 Unified warm", showBackground = true)
@Composable
fun ReceivePreviewUnified() {
    val state = previewState(script = { model ->
        model.onChannelCount(1)
        model.mintCodes()
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "2 Unified cold — first-minute copy", showBackground = true)
@Composable
fun ReceivePreviewFirstMinute() {
    val state = previewState(script = { model ->
        // cold: no channels
        model.mintCodes()
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "3 JIT invoice — lane unreachable", showBackground = true)
@Composable
fun ReceivePreviewLaneUnreachable() {
    // The fake is passed through DeadLane, and the model is handed that wrapper as its engine, not
    // the fake itself.
    val wrap: (FakeWalletEngine) -> WalletEngine = { DeadLane(it) }
    val state = previewState(wrap = wrap, script = { model -> model.mintCodes() })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "4 JIT invoice — fee disclosed", showBackground = true)
@Composable
fun ReceivePreviewFeeDisclosed() {
    // The fee is set on the fake before minting. With 50000 entered, the quote is requested for
    // that amount against a scripted fee of 2_000_000 msat, which is 2000 sat.
    val state = previewState(script = { model ->
        scriptedJitFeeMsat = 2_000_000L
        model.mintCodes()
        model.setRequesting(true)
        model.setAmount("50000")
        model.requestQuote()
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "5 JIT invoice — amount entry", showBackground = true)
@Composable
fun ReceivePreviewAmountEntry() {
    val state = previewState(script = { model ->
        model.mintCodes()
        model.setRequesting(true)
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "6 JIT invoice — dead end, no LSP anywhere", showBackground = true)
@Composable
fun ReceivePreviewDeadEnd() {
    // This is the only script that calls start() rather than mintCodes(). It runs with no JIT LSP
    // and the probe skipped, after giving the fake a node id.
    val state = previewState(hasJitLsp = false, jitProbe = JitProbeDecision.Skip, script = { model ->
        scriptedNodeId = "02fakenodeid00000000000000000000000000000000000000000000000000000"
        model.start()
        model.setRequesting(true)
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "7 JIT invoice — lane pending (degraded start)", showBackground = true)
@Composable
fun ReceivePreviewLanePending() {
    val state = previewState(jitProbe = JitProbeDecision.PendingEndpoint, script = { model ->
        model.mintCodes()
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "8 Celebration over Unified", showBackground = true)
@Composable
fun ReceivePreviewCelebration() {
    val state = previewState(script = { model ->
        model.onChannelCount(1)
        model.mintCodes()
        model.onArrival(paymentKey = "fakepay0001", amountMsat = 39_800_000L, skimmedMsat = 200_000L)
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "9 Notifications denied", showBackground = true)
@Composable
fun ReceivePreviewNotificationsDenied() {
    val state = previewState(notificationsDenied = true, script = { model ->
        model.onChannelCount(1)
        model.mintCodes()
    })
    MaterialTheme { Surface { ReceiveScreen(state) } }
}

@Preview(name = "10 Unified grouped — ≥3 unused addresses", showBackground = true)
@Composable
fun ReceivePreviewOnchain() {
    val state = previewState(grouped = true, script = { model -> model.mintCodes() })
    // This preview renders OnchainReceiveScreen, passing only the chain address and the grouped
    // flag from the state.
    MaterialTheme { Surface { OnchainReceiveScreen(state.chainAddress, state.grouped) } }
}
