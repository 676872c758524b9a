package com.pelriren.wallet.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.persist.InMemoryPreferencesStore
import com.pelriren.wallet.persist.Prefs
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

// ─── Settings previews ──────────────────────────────────────────────────────

/** InMemory persistence on an unconfined scope. */
private fun previewSettingsModel(script: SettingsModel.() -> Unit = {}): SettingsModel =
    SettingsModel(Prefs(InMemoryPreferencesStore()), CoroutineScope(SupervisorJob() + Dispatchers.Unconfined))
        .apply(script)

/** Opens a fake regtest wallet, then runs [script] against the model before returning it. */
private fun previewEraseModel(script: suspend EraseModel.() -> Unit = {}): EraseModel {
    val engine = FakeWalletEngine()
    val model = EraseModel(engine)
    // runBlocking bridges the suspend open and script into this non-suspend builder, and the model
    // is returned only after both finish.
    runBlocking {
        // Eleven "abandon " (each with a trailing space) plus "about" give a twelve-word,
        // single-spaced phrase. The wallet is opened before script runs, so the script acts on an
        // open wallet.
        engine.open("/preview", "regtest", "abandon ".repeat(11) + "about")
        model.script()
    }
    return model
}

/** Settings canvas — stock state. */
@Preview(name = "Settings — defaults", heightDp = 820, widthDp = 360, showBackground = true)
@Composable
fun SettingsPreviewDefaults() {
    // remember builds the model once, so recomposition keeps its state instead of making a fresh
    // store.
    val model = remember { previewSettingsModel() }
    MaterialTheme { Surface { SettingsScreen(model, hasStrongBox = true, onReplaceWallet = {}, onLegal = {}, onSweepIn = {}, onConnections = {}, locale = Locale.US) } }
}

/** Settings canvas — toggles flipped, TRY as fiat currency. */
@Preview(name = "Settings — controls engaged (TR)", heightDp = 820, widthDp = 360, showBackground = true)
@Composable
fun SettingsPreviewFlipped() {
    // apply runs these setters before the first composition, so the canvas opens already in this
    // state.
    val model = remember { previewSettingsModel {
        setBtcUnit(true); setFiatCurrency("TRY"); setGroupedAddresses(true)
        setRequireAuthToSend(true); setAppLockEnabled(true)
    } }
    // Locale stays US while the fiat currency is TRY, and the phone has no StrongBox.
    MaterialTheme { Surface { SettingsScreen(model, hasStrongBox = false, onReplaceWallet = {}, onLegal = {}, onSweepIn = {}, onConnections = {}, locale = Locale.US) } }
}

/** Nuke canvas 1 — unarmed. */
@Preview(name = "Erase — unarmed", heightDp = 720, widthDp = 360, showBackground = true)
@Composable
fun ErasePreviewUnarmed() {
    val model = remember { previewEraseModel() }
    MaterialTheme { Surface { EraseWalletScreen(model) } }
}

/** Nuke canvas 2 — vow taken, word typed. */
@Preview(name = "Erase — armed", heightDp = 720, widthDp = 360, showBackground = true)
@Composable
fun ErasePreviewArmed() {
    val model = remember { previewEraseModel { setVowChecked(true); setTyped("erase") } }
    MaterialTheme { Surface { EraseWalletScreen(model) } }
}

/** Nuke canvas 3 — erase attempted with the vow taken but no word typed. */
@Preview(name = "Erase — refused", heightDp = 720, widthDp = 360, showBackground = true)
@Composable
fun ErasePreviewRefused() {
    // Erase is called with the vow taken but typed left empty.
    val model = remember { previewEraseModel { setVowChecked(true); erase() } }
    MaterialTheme { Surface { EraseWalletScreen(model) } }
}

/** Nuke canvas 4 — erase attempted with the vow taken and the word typed. */
@Preview(name = "Erase — done", heightDp = 720, widthDp = 360, showBackground = true)
@Composable
fun ErasePreviewDone() {
    // Typed is padded and upper case. The done state shows only if EraseModel trims and ignores
    // case when it compares.
    val model = remember { previewEraseModel { setVowChecked(true); setTyped(" ERASE "); erase() } }
    MaterialTheme { Surface { EraseWalletScreen(model) } }
}

/** Legal hub. */
@Preview(name = "Legal hub", heightDp = 640, widthDp = 360, showBackground = true)
@Composable
fun LegalHubPreview() {
    MaterialTheme { Surface { LegalHubScreen(onOpen = {}) } }
}

/** Legal — known risks. */
@Preview(name = "Legal — known risks", heightDp = 800, widthDp = 360, showBackground = true)
@Composable
fun LegalRisksPreview() {
    MaterialTheme { Surface { LegalDocScreen(LegalDoc.Risks) } }
}
