package com.pelriren.wallet.ui.contacts

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Compose previews for the contacts screen.
 *
 * Three preview functions, one per scenario:
 *
 *  1. populated — a few rows of varying status (succeeded, older succeeded, a failed one)
 *               so the row layout and status labels are visible.
 *  2. empty     — no seeded payments.
 *  3. refused   — a planted refusal sentence in the store.
 */

/** The fixed moment the previews age against. */
private const val NOW = 1_700_000_000L

private const val OFFER = "lno1qcp4256ypqpq86q2pucnq42ngssx2an9wfujqerp0y2pqun4wd68jtn00fkxzcnn9ehhyec"

/**
 * The timestamp is NOW minus the offset, e.g. an offset of 3_600 gives 1_699_996_400, one hour
 * before NOW.
 */
private fun payment(
    id: String,
    inbound: Boolean,
    status: PaymentStatus,
    msat: Long?,
    offsetSeconds: Long,
    type: PaymentKind = PaymentKind.Bolt12,
): Payment =
    Payment(
        key = id,
        inbound = inbound,
        status = status,
        amountMsat = msat,
        kind = type,
        unixTimestamp = NOW - offsetSeconds,
        preimage = null,
        txid = null,
        confirmedHeight = null,
        payerNote = null,
        skimmedMsat = null,
    )

/**
 * Build the screen state by actually running a [ContactsModel] over fakes. A tiny runBlocking;
 * dispatchers are Unconfined so the work runs synchronously.
 */
private fun previewState(
    setup: suspend (FakeWalletEngine, FakeSidecarStore) -> Unit,
): ContactsUiState = runBlocking {
    val engine = FakeWalletEngine()
    val store = FakeSidecarStore()
    setup(engine, store)
    // SupervisorJob keeps one failing child from cancelling the rest; Unconfined runs each launch
    // inline on this thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    val model = ContactsModel(
        engine = engine,
        sidecar = store,
        scope = scope,
        io = Dispatchers.Unconfined,
        main = Dispatchers.Unconfined,
        nowEpochSeconds = { NOW },
        locale = Locale.US,
        zone = ZoneOffset.UTC,
    )
    // The state is read only after refresh, so the seeded history and store contents are reflected
    // in it.
    model.refresh()
    // Refresh has already run to completion under Unconfined, so cancelling only stops work that
    // would otherwise outlive the preview.
    scope.cancel()
    model.uiState(false)
}

@Preview(name = "Contacts — populated", showBackground = true)
@Composable
fun ContactsPreviewList() {
    // The offsets 3_600, 90_000 and 200_000 are one hour, 25 hours and about 2.3 days before NOW.
    val state = previewState { engine, store ->
        engine.scriptedHistory.add(
            payment("pay-1", inbound = false, status = PaymentStatus.Succeeded, msat = 21_000_000, offsetSeconds = 3_600),
        )
        engine.scriptedHistory.add(
            payment("pay-2", inbound = false, status = PaymentStatus.Succeeded, msat = 5_000_000, offsetSeconds = 90_000),
        )
        engine.scriptedHistory.add(
            payment("pay-3", inbound = false, status = PaymentStatus.Failed, msat = 1_000_000, offsetSeconds = 200_000),
        )
        // The same OFFER is remembered for two payments and given a display name, while pay-3 has
        // a counterparty with no name.
        store.rememberCounterparty("pay-1", OFFER)
        store.rememberCounterparty("pay-2", OFFER)
        store.rememberCounterparty("pay-3", "alex@mail.example")
        store.rememberDisplayName(OFFER, "Max")
    }
    MaterialTheme {
        Surface {
            ContactsScreen(state = state)
        }
    }
}

@Preview(name = "Contacts — empty", showBackground = true)
@Composable
fun ContactsPreviewEmpty() {
    val state = previewState { _, _ -> /* no payments */ }
    MaterialTheme {
        Surface {
            ContactsScreen(state = state)
        }
    }
}

@Preview(name = "Contacts — refused", showBackground = true)
@Composable
fun ContactsPreviewRefused() {
    val state = previewState { _, store ->
        store.refusalSentence =
            "this phone's payment notes were written by a newer pelriren than this one — update the app to read them; nothing was changed or lost"
    }
    MaterialTheme {
        Surface {
            ContactsScreen(state = state)
        }
    }
}
