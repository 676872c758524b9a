/*
 * Renders the payment detail screen in Compose previews from hand-built Payment values, with no
 * live wallet behind them. Each preview passes a payment and an optional setup script to
 * previewDisplay. That helper seeds a FakeWalletEngine and a FakeSidecarStore, runs the script,
 * and refreshes a PaymentDetailModel with a fixed clock, US locale and UTC zone. It returns the
 * resulting PaymentDetailDisplay for PaymentDetailScreen to draw. The fakes and scope are created
 * fresh for every call, so previews share no state.
 */
package com.pelriren.wallet.ui.detail

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import com.pelriren.wallet.ui.contacts.FakeSidecarStore
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

// Five payment states, previewed on the fake engine with a fixed clock so the timestamps are
// stable: received + confirmed, sent + contact + notes, a pending on-chain send, a failed send,
// a pending receive request.

private const val NOW = 1_700_000_000L
/**
 * The counterparty string used by the sent preview; the display name is stored under it rather
 * than under the payment key.
 */
private const val OFFER =
    "lno1qcp4256ypqpq86q2pucnq42ngssx2an9wfujqerp0y2pqun4wd68jtn00fkxzcnn9ehhyec"

/**
 * Builds the display synchronously with runBlocking, because a composable cannot suspend; the
 * default script leaves both fakes as created.
 */
private fun previewDisplay(
    initial: Payment,
    script: suspend (FakeWalletEngine, FakeSidecarStore) -> Unit = { _, _ -> },
): PaymentDetailDisplay = runBlocking {
    // The initial payment is also placed in the engine's scripted history, so the model finds the
    // same record when it queries the engine.
    val engine = FakeWalletEngine().apply { scriptedHistory.add(initial) }
    val store = FakeSidecarStore()
    // The script runs before the model is built, so sidecar entries and tip height already exist
    // when the model first reads them.
    script(engine, store)
    // Unconfined dispatchers start launched work on the calling thread instead of posting it
    // elsewhere; SupervisorJob keeps one failed child from cancelling the rest.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val model = PaymentDetailModel(
        initial, engine = engine, sidecar = store, scope = scope,
        io = Dispatchers.Unconfined, main = Dispatchers.Unconfined,
        nowEpochSeconds = { NOW }, locale = Locale.US, zone = ZoneOffset.UTC,
    )
    // Loads engine and sidecar data into the model before anything is read for display.
    model.refresh()
    // Cancels the scope, so no job started by the model outlives this call.
    scope.cancel()
    // Reads the display with btcUnit set to false.
    model.display(
        btcUnit = false,
    )
}

/**
 * Every preview uses the same 430 by 932 dp canvas, so the five states can be compared side by
 * side.
 */
@Preview(showBackground = true, heightDp = 932, widthDp = 430)
@Composable
fun DetailPreviewReceived() {
    // 39_800_000 msat is 39_800 sat with a 200 sat fee; unixTimestamp is 3_600 s before NOW.
    val display = previewDisplay(
        Payment(
            key = "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90",
            inbound = true,
            status = PaymentStatus.Succeeded,
            amountMsat = 39_800_000L,
            kind = PaymentKind.Bolt11,
            unixTimestamp = 1_699_996_400L,
            preimage = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08",
            txid = null,
            confirmedHeight = null,
            payerNote = null,
            skimmedMsat = 200_000L,
        ),
    )
    MaterialTheme { Surface { PaymentDetailScreen(display) } }
}

@Preview(showBackground = true, heightDp = 932, widthDp = 430)
@Composable
fun DetailPreviewSent() {
    // 21_000_000 msat is 21_000 sat, sent 7_200 s before NOW; payerNote and the sidecar's local
    // note are separate fields.
    val display = previewDisplay(
        Payment(
            key = "0badc0ffee5601718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9",
            inbound = false,
            status = PaymentStatus.Succeeded,
            amountMsat = 21_000_000L,
            kind = PaymentKind.Bolt12,
            unixTimestamp = 1_699_992_800L,
            preimage = "1111d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08",
            txid = null,
            confirmedHeight = null,
            payerNote = "for the pizza",
            skimmedMsat = null,
        ),
        { _, store ->
            store.rememberCounterparty(
                "0badc0ffee5601718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9", OFFER,
            )
            // The display name is keyed by OFFER, so it reaches this payment only through the
            // counterparty link made just above.
            store.rememberDisplayName(OFFER, "Max")
            // The local note is keyed by the payment key itself.
            store.rememberLocalNote(
                "0badc0ffee5601718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9",
                "friday dinner",
            )
        },
    )
    MaterialTheme { Surface { PaymentDetailScreen(display) } }
}

@Preview(showBackground = true, heightDp = 932, widthDp = 430)
@Composable
fun DetailPreviewOnchain() {
    // The scripted tip sits two blocks above confirmedHeight; unixTimestamp is 1_800 s before NOW.
    val display = previewDisplay(
        Payment(
            key = "internal-key",
            inbound = false,
            status = PaymentStatus.Pending,
            amountMsat = 500_000_000L,
            kind = PaymentKind.Onchain,
            unixTimestamp = 1_699_998_200L,
            preimage = null,
            txid = "4a5e1e4baab89f3a32518a88c31bc87f618f76673e2cc77ab2127b7afdeda33b",
            confirmedHeight = 850_000,
            payerNote = null,
            skimmedMsat = null,
        ),
        { engine, _ -> engine.scriptedTipHeight = 850_002 },
    )
    // 500_000_000 msat is 500_000 sat; the txid, not a preimage, is the proof shown for this
    // on-chain kind.
    MaterialTheme { Surface { PaymentDetailScreen(display) } }
}

@Preview(showBackground = true, heightDp = 932, widthDp = 430)
@Composable
fun DetailPreviewFailed() {
    // Failed with no preimage; 4_000_000 msat is 4_000 sat, sent 600 s before NOW.
    val display = previewDisplay(
        Payment(
            key = "deadbeef015601718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9",
            inbound = false,
            status = PaymentStatus.Failed,
            amountMsat = 4_000_000L,
            kind = PaymentKind.Bolt11,
            unixTimestamp = 1_699_999_400L,
            preimage = null,
            txid = null,
            confirmedHeight = null,
            payerNote = null,
            skimmedMsat = null,
        ),
    )
    MaterialTheme { Surface { PaymentDetailScreen(display) } }
}

/**
 * An inbound Pending Bolt11 payment with no preimage; 40_000_000 msat is 40_000 sat.
 */
@Preview(showBackground = true, heightDp = 932, widthDp = 430)
@Composable
fun DetailPreviewRequested() {
    // unixTimestamp is 86_400 s before NOW, one full day.
    val display = previewDisplay(
        Payment(
            key = "c0ffee00015601718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9",
            inbound = true,
            status = PaymentStatus.Pending,
            amountMsat = 40_000_000L,
            kind = PaymentKind.Bolt11,
            unixTimestamp = 1_699_913_600L,
            preimage = null,
            txid = null,
            confirmedHeight = null,
            payerNote = null,
            skimmedMsat = null,
        ),
    )
    // Wrapped in MaterialTheme and Surface like the other previews, so colours and background
    // match.
    MaterialTheme { Surface { PaymentDetailScreen(display) } }
}
