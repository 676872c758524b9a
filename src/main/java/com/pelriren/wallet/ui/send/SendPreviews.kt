/*
 * Renders Compose previews of the send flow's empty, refused and confirm screens. Each confirm
 * preview builds a ConfirmModel over its own fake engine with fixed fees, balances and one
 * channel. It runs start() and an optional script synchronously, then hands the resulting state to
 * ConfirmScreen with false as its second argument, so no state is shared between previews.
 */
package com.pelriren.wallet.ui.send

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.ChannelInfo
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.FeeTiers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Drives a [ConfirmModel] over a private [FakeWalletEngine] carrying scripted
 * fees/balances/a channel, lets it seed + optionally act, and returns its
 * resolved state. */
private fun confirmState(
    plan: SendPlan,
    engineState: EngineState = EngineState.Ready,
    script: suspend (FakeWalletEngine, ConfirmModel) -> Unit = { _, _ -> },
): ConfirmUiState = runBlocking {
    val engine = FakeWalletEngine().apply {
        scriptedFeeTiers = FeeTiers(2, 7, 21, true)
        scriptedBalances = Balances(210_000, 180_000, 96_500, 1, 40_000_000)
        scriptedChannels.add(ChannelInfo("chan-1", "peer", 200_000, 96_500_000, 40_000_000, true, true, 6, 3))
    }
    // Unconfined runs launched work on the calling thread until its first suspension, so start()
    // and the script have applied their updates before uiState() is read; SupervisorJob keeps one
    // failed child from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val model = ConfirmModel(
        plan = plan,
        engine = engine,
        scope = scope,
        engineState = { engineState },
        io = Dispatchers.Unconfined,
        main = Dispatchers.Unconfined,
    )
    model.start()
    script(engine, model)
    // Cancelling stops any coroutine still suspended, so the state read next is final and no work
    // outlives the preview.
    scope.cancel()
    model.uiState()
}

@Preview(showBackground = true, name = "Empty")
@Composable
private fun SendEmptyPreview() {
    MaterialTheme(content = ComposableSingletonsSendPreviews.emptySurfacePreview)
}

@Preview(showBackground = true, name = "Refused")
@Composable
private fun SendRefusedPreview() {
    MaterialTheme(content = ComposableSingletonsSendPreviews.refusedSurfacePreview)
}

@Preview(showBackground = true, name = "Confirm - invoice")
@Composable
private fun ConfirmInvoicePreview() {
    // The default script does nothing, so this shows the state right after start().
    val state = confirmState(SendPlan.Invoice("lnbcrt500n1preview0001"))
    MaterialTheme { Surface { ConfirmScreen(state, false) } }
}

@Preview(showBackground = true, name = "Confirm - offer")
@Composable
private fun ConfirmOfferPreview() {
    val plan = SendPlan.Offer("lno1previewofferpreviewofferpreviewoffer")
    val state = confirmState(
        plan,
        script = remember<suspend (FakeWalletEngine, ConfirmModel) -> Unit> {
            { _, m ->
                m.onAmountChanged("21000")
                m.onNoteChanged("thanks for lunch")
            }
        },
    )
    MaterialTheme { Surface { ConfirmScreen(state, false) } }
}

@Preview(showBackground = true, name = "Confirm - on-chain")
@Composable
private fun ConfirmOnchainPreview() {
    // prefillSats supplies the amount through the plan, so no script is needed to set it.
    val state = confirmState(SendPlan.Onchain("bcrt1qpreviewaddresspreviewaddress", prefillSats = 50_000))
    MaterialTheme { Surface { ConfirmScreen(state, false) } }
}

@Preview(showBackground = true, name = "Confirm - failed")
@Composable
private fun ConfirmFailedPreview() {
    val plan = SendPlan.Offer("lno1previewofferpreviewoffer")
    val state = confirmState(
        plan,
        script = remember<suspend (FakeWalletEngine, ConfirmModel) -> Unit> {
            { engine, m ->
                engine.sendFailure = "the receiver couldn't be reached — their wallet may be offline; try again in a moment"
                m.onAmountChanged("5000")
                m.confirmNow()
            }
        },
    )
    MaterialTheme { Surface { ConfirmScreen(state, false) } }
}
