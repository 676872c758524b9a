/*
 * Renders Compose previews of the seed welcome, sweep-confirm and guest-import screens from UI
 * states produced by driving the real models against a FakeWalletEngine inside runBlocking. Each
 * builder creates an engine, a scope and a model, scripts the engine and then calls the model step
 * under test. It then cancels the scope and takes a uiState snapshot for the screen to render.
 * Scripted paths, history and failures are set on the engine before scan or seedDiscover runs.
 */
package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Compose previews for the seed welcome, sweep-confirm and guest-import screens.
 * Fixtures are built through the models against a [FakeWalletEngine].
 */

private val TWELVE_WORDS =
    "${List(11) { "abandon" }.joinToString(" ")} about"

/**
 * Builds a SeedPath at account 0 whose sample address embeds the purpose, so path(84, ...) gives
 * "bcrt1qseedfake84wxyzabcdefgh"; immature coins default to 0 and own to false.
 */
private fun path(
    purpose: Int,
    kind: String,
    balance: Long,
    txs: Int,
    used: Int,
    immature: Long = 0,
    own: Boolean = false,
) = SeedPath(
    purpose = purpose, account = 0, scriptKind = kind, addressesUsed = used,
    balanceSats = balance, txCount = txs,
    sampleAddress = "bcrt1qseedfake${purpose}wxyzabcdefgh", immatureSats = immature,
    own = own,
)

private fun welcomeState(script: suspend (FakeWalletEngine, SeedWelcomeModel) -> Unit): SeedWelcomeUiState =
    runBlocking {
        val engine = FakeWalletEngine()
        // Dispatchers.Unconfined starts launched coroutines in the calling thread, so work the
        // model launches runs immediately inside runBlocking until it first suspends.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        // The network string matches the "regtest" passed to engine.open in each script.
        val model = SeedWelcomeModel(engine, scope, Dispatchers.Unconfined, Dispatchers.Unconfined, "regtest")
        script(engine, model)
        // Cancelling before the snapshot leaves no coroutine in this scope running after
        // runBlocking returns; the state is read from the model afterwards.
        scope.cancel()
        model.uiState()
    }

@Preview(showBackground = true, heightDp = 820)
@Composable
fun SeedWelcomePreviewScanning() {
    val state = welcomeState { engine, _ ->
        engine.open("/tmp/x", "regtest", TWELVE_WORDS)
        // the scan is never started here
    }
    MaterialTheme {
        Surface {
            SeedWelcomeScreen(state, locale = Locale.US)
        }
    }
}

@Preview(showBackground = true, heightDp = 1100)
@Composable
fun SeedWelcomePreviewFound() {
    val state = welcomeState { engine, model ->
        engine.open("/tmp/x", "regtest", TWELVE_WORDS)
        // legacy with history, an empty wrapped segwit path, native segwit with
        // coins, taproot with only immature coins
        engine.scriptedSeedPaths += listOf(
            path(44, "legacy", 82_500, txs = 12, used = 5),
            path(49, "wrapped-segwit", 0, txs = 0, used = 0),
            path(84, "native-segwit", 140_000, txs = 3, used = 2, own = true),
            path(86, "taproot", 5_000, txs = 1, used = 1, immature = 5_000),
        )
        // Mixes a positive and a negative amount (-21_000), and a third entry whose two middle
        // values are null.
        engine.scriptedSeedHistory += listOf(
            SeedHistoryItem("f4184fc5aaaa", 100, 1_690_000_000L, 82_500),
            SeedHistoryItem("f4184fc5bbbb", 180, 1_695_000_000L, -21_000),
            SeedHistoryItem("f4184fc5cccc", null, null, 5_000),
        )
        model.scan()
    }
    MaterialTheme {
        Surface {
            SeedWelcomeScreen(state, locale = Locale.US)
        }
    }
}

@Preview(showBackground = true, heightDp = 820)
@Composable
fun SeedWelcomePreviewQuiet() {
    val state = welcomeState { engine, model ->
        engine.open("/tmp/x", "regtest", TWELVE_WORDS)
        model.scan() // a legitimately empty seed
    }
    MaterialTheme {
        Surface {
            SeedWelcomeScreen(state, locale = Locale.US)
        }
    }
}

@Preview(showBackground = true, heightDp = 820)
@Composable
fun SeedWelcomePreviewFailed() {
    val state = welcomeState { engine, model ->
        engine.open("/tmp/x", "regtest", TWELVE_WORDS)
        // The failure text is set before scan so that this scan is the one that sees it.
        engine.seedDiscoverFailure = "the chain source didn't answer — check the connection"
        model.scan()
    }
    MaterialTheme {
        Surface {
            SeedWelcomeScreen(state, locale = Locale.US)
        }
    }
}

/**
 * This state is built directly rather than through a model, with TimedOut(1), empty lists, zero
 * amounts and nulls.
 */
@Preview(showBackground = true, heightDp = 820)
@Composable
fun SeedWelcomePreviewTimedOut() {
    // the watch window expired without a finding
    val state = SeedWelcomeUiState(
        SeedWelcomePhase.TimedOut(1), null, emptyList(), emptyList(), 0L, 0L, false, null,
    )
    MaterialTheme {
        Surface {
            SeedWelcomeScreen(state, locale = Locale.US)
        }
    }
}

@Preview(showBackground = true, heightDp = 900)
@Composable
fun SweepConfirmPreviewReviewing() {
    val state = runBlocking {
        val engine = FakeWalletEngine()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        engine.scriptedSeedPaths += listOf(
            path(44, "legacy", 82_500, txs = 12, used = 5),
            path(86, "taproot", 5_000, txs = 1, used = 1, immature = 5_000),
        )
        // Discovery runs straight on the engine without open, and its session is what
        // SweepConfirmModel works from.
        val session = engine.seedDiscover("regtest", TWELVE_WORDS, "words", null, null).session
        val model = SweepConfirmModel(engine, scope, Dispatchers.Unconfined, Dispatchers.Unconfined, session)
        // prepare runs before the scope is cancelled, so the snapshot shows the state it leaves
        // behind.
        model.prepare()
        scope.cancel()
        model.uiState()
    }
    MaterialTheme {
        Surface {
            SweepConfirmScreen(state, locale = Locale.US)
        }
    }
}

@Preview(showBackground = true, heightDp = 820)
@Composable
fun GuestImportPreviewReading() {
    val state = runBlocking {
        val engine = FakeWalletEngine()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val model = GuestImportModel(engine, scope, Dispatchers.Unconfined, Dispatchers.Unconfined, "regtest")
        // No step follows setInput, so the snapshot is the state right after the input is set.
        model.setInput("ab".repeat(32)) // 64 hex characters
        scope.cancel()
        model.uiState()
    }
    MaterialTheme {
        Surface {
            GuestImportScreen(state, locale = Locale.US)
        }
    }
}
