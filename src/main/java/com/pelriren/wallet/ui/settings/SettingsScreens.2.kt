/*
 * Drives the wallet's settings area in Compose. SettingsFlow keeps the current SettingsPage in
 * saveable state and renders one screen for it: the main list, the erase screen, the legal hub or
 * a legal document, or the backup ceremony. SettingsScreen reads SettingsModel's state flow and
 * passes each edit back to a model setter. Revealing the recovery words runs as a suspend check in
 * the flow's coroutine scope, guarded by an in-flight flag that revealSeed always clears. The
 * fee-cap field keeps its own text and commits it to the model only when the field loses focus.
 */
package com.pelriren.wallet.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.isolatedNameSpan
import com.pelriren.wallet.BackupFacts
import com.pelriren.wallet.backupPostureSentence
import com.pelriren.wallet.net.UpdateService
import com.pelriren.wallet.ui.backup.BackupCeremonyScreen
import com.pelriren.wallet.ui.backup.BackupModel
import com.pelriren.wallet.wake.WakeFacts
import com.pelriren.wallet.wake.WakeSurface
import com.pelriren.wallet.wake.wakePostureSentence
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Shown under the app-lock toggle in the Spending section, whatever the toggle's state.
 */
const val APP_LOCK_FOOTNOTE =
  "Uses your phone's own lock \u2014 your fingerprint or face, or the passcode if it fails. Protects your money if someone holds your unlocked phone."
const val APP_LOCK_TOGGLE = "Ask for your fingerprint to open pelriren"
const val ASK_SEND_TOGGLE = "Ask for your fingerprint before sending"
/**
 * Shown only when model.revealGateLive is false, directly under the app-lock footnote.
 */
const val AUTH_OWED_FOOTNOTE =
  "Honest limit today: this build can't show the fingerprint prompt yet. Your choice is saved and will be enforced the moment it can \u2014 until then pelriren does not ask before sending or opening."
const val CONNECTIONS_FOOTNOTE =
  "Entirely optional \u2014 a wallet without connections is exactly as private and capable as before. These are your own past payments, grouped by the code each one went to and named by you; they are a record, not a rule. Names live only on this phone; no server ever sees them."
const val CONNECTIONS_ROW = "Connections"
const val CURRENCY_LABEL = "Currency"
/**
 * Describes the behaviour FeeCapField implements: an empty field clears the cap, and commits
 * happen on focus loss rather than per keystroke.
 */
const val FEE_CAP_FOOTNOTE =
  "A first lightning receive pays a one-time channel fee. Set a cap and pelriren refuses any invoice whose fee exceeds it. Empty = no cap. The cap is saved when you finish typing \u2014 not while you type."
const val FEE_CAP_PROMPT = "max lightning setup fee in sats (optional)"
const val GROUPED_FOOTNOTE =
  "Hardware-wallet style, like a card number \u2014 the whole address, everywhere. Spaces are never part of the address."
const val GROUPED_TOGGLE = "Show full addresses (groups of 4)"
const val LEGAL_ROW = "Legal"
/**
 * Shown unconditionally in the Recovery section, after the reveal row's footnote and
 * RECOVERY_FOOTNOTE.
 */
const val PAPER_ONLY_FOOTNOTE =
  "On this phone, paper is the only backup \u2014 pelriren keeps no cloud copy of your words, anywhere."
const val RECOVERY_FOOTNOTE =
  "Your recovery words are your wallet \u2014 kept in this phone's hardware keystore, never in a plain file. Back them up on paper."
const val RECOVERY_ROW = "Show recovery phrase"
const val REPLACE_WALLET_ROW = "Replace this wallet\u2026"
const val SECTION_AI_PRIVACY = "AI privacy"
const val SECTION_CONNECTIONS = "Connections"
const val SECTION_DISPLAY = "Display"
const val SECTION_LEGAL = "About"
const val SECTION_RECOVERY = "Recovery"
const val SECTION_SPENDING = "Spending"
const val SECTION_THIS_PHONE = "This phone"
const val SECTION_WALLET = "Wallet"
/**
 * Exactly one of STRONGBOX_LINE and TEE_LINE is shown, chosen by the hasStrongBox flag passed to
 * SettingsScreen.
 */
const val STRONGBOX_LINE =
  "Key hardware: this phone has StrongBox \u2014 a separate security chip, the strongest home Android keys can have."
const val SWEEP_IN_ROW = "Sweep in from another wallet\u2026"
const val TEE_LINE =
  "Key hardware: this phone has no StrongBox chip; keys live in the processor's trusted environment (TEE) \u2014 still hardware-backed."
/**
 * Chip labels for UnitChips: the sats chip is selected when btcUnit is false, the BTC chip when it
 * is true.
 */
const val UNIT_BTC = "BTC"
const val UNIT_LABEL = "Count in"
const val UNIT_SATS = "sats"

/** The about-row stamp: version and build lane. */
fun buildStampLine(versionName: String, lane: String): String = "pelriren $versionName \u00b7 $lane"

/**
 * Maps each legal document to the page that renders it, for the legal hub's callback. Because
 * `when` is used as an expression, it must cover every LegalDoc case.
 */
private fun LegalDoc.page(): SettingsPage =
  when (this) {
    LegalDoc.Terms -> SettingsPage.Terms
    LegalDoc.Privacy -> SettingsPage.Privacy
    LegalDoc.Risks -> SettingsPage.Risks
  }

/** The settings flow: the main list over a shared [SettingsModel], "Replace this wallet…" →
 *  [EraseWalletScreen], "Show recovery phrase" → the [BackupCeremonyScreen] reused as-is, and
 *  Legal → the legal hub. Back from a sub-page goes one level up. `strongBox` null = probe the
 *  device. */
@Composable
fun SettingsFlow(
  model: SettingsModel,
  eraseModel: EraseModel,
  strongBox: Boolean? = null,
  onSweepIn: () -> Unit,
  onConnections: () -> Unit,
  revealModel: BackupModel,
  wakeSurface: WakeSurface? = null,
  backup: BackupFacts = BackupFacts.UNWIRED,
  updates: UpdateService? = null,
) {
  // The State object itself is kept, not just its value, so revealSeed can switch the page after
  // its suspend check. rememberSaveable lets the current page survive activity recreation.
  val pageState = rememberSaveable { mutableStateOf(SettingsPage.Main) }
  var page by pageState
  // Plain remember, so a refusal message is not restored after recreation. Like pageState, the
  // holder is passed to revealSeed so it can write the result later.
  val revealRefusalState = remember { mutableStateOf<String?>(null) }
  val revealRefusal by revealRefusalState
  // One request at a time: set while a reveal request is being answered.
  val revealAuthInFlightState = remember { mutableStateOf(false) }
  var revealAuthInFlight by revealAuthInFlightState
  val scope = rememberCoroutineScope()
  val appContext = androidx.compose.ui.platform.LocalContext.current
  // A caller-supplied value wins, even false. When it is null, the StrongBox keystore feature flag
  // is read from the package manager once and remembered.
  val deviceStrongBox =
    strongBox ?: androidx.compose.runtime.remember {
      appContext.packageManager.hasSystemFeature(
        android.content.pm.PackageManager.FEATURE_STRONGBOX_KEYSTORE
      )
    }
  // Back from a legal document returns to the legal hub; from any other sub-page to the main list.
  BackHandler(page != SettingsPage.Main) {
    page =
      when (page) {
        SettingsPage.Terms,
        SettingsPage.Privacy,
        SettingsPage.Risks -> SettingsPage.LegalHub
        else -> SettingsPage.Main // Erase / Reveal / LegalHub → back to the settings hub
      }
  }
  // Exactly one screen is composed per page. Changing `page` from any callback swaps the whole
  // content.
  when (page) {
    SettingsPage.Terms -> LegalDocScreen(LegalDoc.Terms)
    SettingsPage.Privacy -> LegalDocScreen(LegalDoc.Privacy)
    SettingsPage.Risks -> LegalDocScreen(LegalDoc.Risks)
    SettingsPage.Erase -> EraseWalletScreen(model = eraseModel)
    // The hub reports a LegalDoc, and page() turns it into the matching page. Back from that
    // document then returns here.
    SettingsPage.LegalHub -> LegalHubScreen { doc -> page = doc.page() }
    // Leaving the ceremony through onFinished or through back both land on Main.
    SettingsPage.Reveal ->
      BackupCeremonyScreen(
        model = revealModel,
        onFinished = { page = SettingsPage.Main },
      )
    SettingsPage.Main ->
      SettingsScreen(
        model = model,
        hasStrongBox = deviceStrongBox,
        onReplaceWallet = { page = SettingsPage.Erase },
        onLegal = { page = SettingsPage.LegalHub },
        onSweepIn = onSweepIn,
        onConnections = onConnections,
        revealRefusal = revealRefusal,
        onRevealRequested = {
          if (!revealAuthInFlight) {
            // The flag is set synchronously, before the coroutine starts, so a second tap arriving
            // before the check begins is already ignored.
            revealAuthInFlight = true
            // The phone's lock decides; revealSeed clears the in-flight flag however it ends.
            scope.launch {
              // Runs in the flow's scope, so leaving the composition cancels the check.
              // revealSeed's finally block still clears the flag in that case.
              revealSeed(model, revealModel, revealRefusalState, pageState, revealAuthInFlightState)
            }
          }
        },
        wakeSurface = wakeSurface,
        backup = backup,
        updates = updates,
      )
  }
}

/** The main settings list: display, spending, connections, recovery, wallet, this phone, AI privacy
 *  and about sections. `onLegal` opens the legal hub; `onReplaceWallet` opens the wallet erase.
 *  `locale` resolves what "Automatic" currency means. */
@Composable
fun SettingsScreen(
  model: SettingsModel,
  hasStrongBox: Boolean,
  onReplaceWallet: () -> Unit,
  onLegal: () -> Unit,
  onSweepIn: () -> Unit,
  onConnections: () -> Unit,
  locale: java.util.Locale = java.util.Locale.getDefault(),
  onRevealRequested: () -> Unit = {},
  revealRefusal: String? = null,
  wakeSurface: WakeSurface? = null,
  backup: BackupFacts = BackupFacts.UNWIRED,
  updates: UpdateService? = null,
) {
  // Collected lifecycle-aware, so model updates stop recomposing this list while the screen is not
  // at least started.
  val state = model.state.collectAsStateWithLifecycle()
  // With no wake surface, a remembered flow holding WakeFacts.UNWIRED is collected instead, so the
  // posture sentence still renders.
  val wakeFacts =
    (wakeSurface?.facts ?: remember { MutableStateFlow(WakeFacts.UNWIRED) }).collectAsStateWithLifecycle()
  val focus = LocalFocusManager.current
  // A tap anywhere on the list clears focus. That focus loss is what makes FeeCapField commit its
  // typed text.
  Column(
    modifier =
      Modifier.fillMaxSize()
        .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
        .verticalScroll(rememberScrollState())
        .padding(vertical = 8.dp)
  ) {
    // An error from the model is shown first, in the error colour.
    state.value.error?.let { Footnote(it, error = true) }

    SectionHeader("Display")
    Footnote(CURRENCY_LABEL)
    // The empty-string choice means Automatic. Its chip label shows the code automaticCurrencyCode
    // derives from `locale`.
    CurrencyChips(
      selected = state.value.fiatCurrency,
      automaticCode = automaticCurrencyCode(locale),
      onSelect = model::setFiatCurrency,
    )
    Footnote(UNIT_LABEL)
    UnitChips(btcUnit = state.value.btcUnit, onSelect = model::setBtcUnit)
    ToggleRow(
      label = GROUPED_TOGGLE,
      checked = state.value.groupedAddresses,
      onChange = model::setGroupedAddresses,
    )
    Footnote(GROUPED_FOOTNOTE)
    LanguageRow()

    SectionHeader("Spending")
    // `loaded` lets the field reset its text once the stored cap arrives. The Outcome returned by
    // commitFeeCap decides what the field shows next.
    FeeCapField(
      loaded = state.value.loaded,
      storedSats = state.value.maxJitFeeSats,
      note = state.value.feeCapNote,
      noteIsWarning = state.value.feeCapNoteIsWarning,
      onCommit = model::commitFeeCap,
    )
    Footnote(FEE_CAP_FOOTNOTE)
    ToggleRow(
      label = ASK_SEND_TOGGLE,
      checked = state.value.requireAuthToSend,
      onChange = model::setRequireAuthToSend,
    )
    ToggleRow(
      label = APP_LOCK_TOGGLE,
      checked = state.value.appLockEnabled,
      onChange = model::setAppLockEnabled,
    )
    Footnote(APP_LOCK_FOOTNOTE)
    // The same gate flag drives both this notice and the Recovery row below. When the gate is not
    // live, the fingerprint toggles are saved but not enforced, per the footnote.
    val authOwed = !model.revealGateLive
    if (authOwed) Footnote(AUTH_OWED_FOOTNOTE)
    // Connections: a plain row opening the list of named past payees.
    SectionHeader(SECTION_CONNECTIONS)
    // A whole-width clickable text row. Navigation is left entirely to the caller's onConnections.
    Text(
      CONNECTIONS_ROW,
      style = MaterialTheme.typography.bodyLarge,
      modifier =
        Modifier.fillMaxWidth().clickable(onClick = onConnections).padding(horizontal = 24.dp, vertical = 12.dp),
    )
    Footnote(CONNECTIONS_FOOTNOTE)

    SectionHeader(SECTION_RECOVERY)
    // Without a live lock gate the row is shown dimmed and the footnote names why; while a refusal
    // stands, it replaces the usual instruction.
    val gateLive = model.revealGateLive
    val gateWhy =
      "Seeing your words again asks this phone's own lock first \u2014 fingerprint, face, or its passcode."
    // Only the live-gate branch makes the row clickable. In the other branch the row is dimmed to
    // half alpha and tapping it does nothing.
    if (gateLive) {
      Text(
        RECOVERY_ROW,
        style = MaterialTheme.typography.bodyLarge,
        modifier =
          Modifier.fillMaxWidth()
            .clickable(onClick = onRevealRequested)
            .padding(horizontal = 24.dp, vertical = 12.dp),
      )
      // A refusal from the last reveal attempt replaces the usual instruction until a later Open
      // result clears it.
      Footnote(revealRefusal ?: gateWhy)
    } else {
      Text(
        RECOVERY_ROW,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
      )
      // Asks the model synchronously on every recomposition of this branch. Only a Refused result
      // supplies text; any other result falls back to gateWhy.
      Footnote((model.requestSeedReveal() as? SeedRevealGate.Refused)?.why ?: gateWhy)
    }
    Footnote(RECOVERY_FOOTNOTE)
    Footnote(PAPER_ONLY_FOOTNOTE)
    // Describes the backup state from BackupFacts, which defaults to UNWIRED when the flow is
    // given none.
    Footnote(backupPostureSentence(backup))

    SectionHeader("Wallet")
    Text(
      SWEEP_IN_ROW,
      style = MaterialTheme.typography.bodyLarge,
      modifier =
        Modifier.fillMaxWidth()
          .clickable(onClick = onSweepIn)
          .padding(horizontal = 24.dp, vertical = 12.dp),
    )
    // Drawn in the error colour because it leads to the erase screen. Nothing is erased from this
    // row itself.
    Text(
      REPLACE_WALLET_ROW,
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.bodyLarge,
      modifier =
        Modifier.fillMaxWidth()
          .clickable(onClick = onReplaceWallet)
          .padding(horizontal = 24.dp, vertical = 12.dp),
    )

    // Device posture: what hardware this phone keeps key material in.
    SectionHeader(SECTION_THIS_PHONE)
    Footnote(if (hasStrongBox) STRONGBOX_LINE else TEE_LINE)
    // Always shown, even with no wake surface, using the UNWIRED facts collected above.
    Footnote(wakePostureSentence(wakeFacts.value))
    // The distributor picker, only when a wake surface exists.
    if (wakeSurface != null) WakeDistributorRows(wakeSurface)
    // Unlike the distributor picker, these rows are composed even when the wake surface is null.
    PersistentModeRows(wakeSurface)
    NetworkPrivacySection(model.networkPrivacy)
    UpdateRows(updates)

    SectionHeader(SECTION_AI_PRIVACY)
    // Fixed copy with no model input; it does not reflect whether the assistant is actually turned
    // on.
    Footnote(
      "tai is off until you turn it on. Turned on, it answers through a companion \u2014 one we run for you, or your own Mac if you pair it. Your message, the conversation so far, and the facts you asked tai to remember go to that companion, which may hand them to an AI provider to write the answer; every answer is marked with where it came from. Your balances, amounts, addresses and keys are never part of what is sent. Unpaired, tai says it isn't connected instead of inventing an answer."
    )

    SectionHeader(SECTION_LEGAL)
    Text(
      LEGAL_ROW,
      style = MaterialTheme.typography.bodyLarge,
      modifier =
        Modifier.fillMaxWidth().clickable(onClick = onLegal).padding(horizontal = 24.dp, vertical = 12.dp),
    )

    // Version and lane, last like an app footer.
    Footnote(buildStampLine(rememberInstalledVersionName(), "sovereign"))
  }
}

/**
 * Erase this wallet: the warning above the act (the money stays on its recovery words), a switch
 * confirming those words are written down, and the typed word. The button is enabled only once the
 * model is armed.
 */
@Composable
fun EraseWalletScreen(model: EraseModel) {
  // Erase progress and the typed word come only from the model's state. This screen holds no state
  // of its own beyond the coroutine scope.
  val state = model.state.collectAsStateWithLifecycle()
  val scope = rememberCoroutineScope()
  Column(
    modifier =
      Modifier.fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(top = 32.dp),
    verticalArrangement = Arrangement.spacedBy(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    val phase = state.value.phase
    // Once erasing is done, the whole form is replaced by the phase's own sentence, so nothing can
    // be triggered again from here.
    if (phase is ErasePhase.Done) {
      Text(
        text = phase.sentence(),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 24.dp),
      )
    } else {
      Text("Replacing removes the wallet on this phone.", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 24.dp))
      Text(
        "Its money stays on its recovery words \u2014 not on this phone. If those words are written down, you can bring it back anytime. If they are NOT written down, its funds are gone forever.",
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(horizontal = 24.dp),
      )
      // The extra limit notice appears only when the model reports it cannot remove files and
      // words.
      if (!model.canFullyErase) {
        Text(
          "Honest limit today: this build can stop the wallet but cannot yet remove its files or its words from this phone \u2014 the full erase lands with the wiring. Nothing on this screen deletes your recovery words.",
          style = MaterialTheme.typography.bodySmall,
          textAlign = TextAlign.Center,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(horizontal = 24.dp),
        )
      }
      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 24.dp),
      ) {
        Text("The current wallet's recovery words are written down (or I accept losing it).", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // The switch reflects and sets the model's vow flag. Whether that flag counts toward
        // arming is decided by the model.
        Switch(checked = state.value.vowChecked, onCheckedChange = model::setVowChecked)
      }
      // Which confirmation the button asks for depends on whether the phone's lock is joined.
      Text(
        if (model.authJoined)
          "Erasing asks twice, on purpose: type the word erase below, and then your phone's own lock confirms it's you."
        else
          "On iPhone this button first asks the phone's own lock. This build can't show that prompt yet, so the deliberate act it asks for instead is typing the word erase below.",
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 24.dp),
      )
      // Every keystroke goes to the model, which decides from the typed text whether the erase is
      // armed.
      OutlinedTextField(
        value = state.value.typed,
        onValueChange = model::setTyped,
        label = { Text("type erase") },
        singleLine = true,
        modifier = Modifier.padding(horizontal = 32.dp),
      )
      // The model's error, if any, sits just above the button so a failed erase is explained where
      // it was started.
      state.value.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 24.dp)) }
      // Enabled only while the model is armed and its phase is exactly Armed. Once erase moves the
      // phase to Erasing, the button disables, which blocks a second launch.
      Button(
        onClick = { scope.launch { model.erase() } },
        enabled = state.value.armed && state.value.phase == ErasePhase.Armed,
        colors =
          ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
          ),
      ) {
        // The label follows the phase, so it reads "erasing…" on the disabled button while the
        // erase runs.
        Text(if (state.value.phase == ErasePhase.Erasing) "erasing\u2026" else "Erase and start over")
      }
    }
  }
}

/**
 * Asks [SettingsModel.verifySeedReveal] whether the seed may be shown. An open gate clears
 * the refusal, owes the backup vow and moves to [SettingsPage.Reveal]; a refused gate shows
 * its reason and reveals nothing. The asking flag is cleared however the check ends.
 */
private suspend fun revealSeed(
    model: SettingsModel,
    revealModel: BackupModel,
    revealRefusal: MutableState<String?>,
    page: MutableState<SettingsPage>,
    revealAsking: MutableState<Boolean>,
) {
    // The finally block runs on success, refusal, exception or cancellation, so the one-request
    // guard in SettingsFlow can never stay stuck on.
    try {
        // The whole decision comes from the model's suspend check. This function only routes the
        // gate's answer into the three state holders.
        when (val gate = model.verifySeedReveal()) {
            is SeedRevealGate.Open -> {
                revealRefusal.value = null
                // Called before the page switch, so the ceremony screen is first composed after
                // vowOwed has been called.
                revealModel.vowOwed()
                // Writing the page holder recomposes SettingsFlow straight into the reveal
                // ceremony.
                page.value = SettingsPage.Reveal
            }
            is SeedRevealGate.Refused -> revealRefusal.value = gate.why
        }
    } finally {
        // Cleared last, after the page or refusal is written, so a new request cannot start while
        // those results are still being set.
        revealAsking.value = false
    }
}

/**
 * Section title in the primary colour, with more space above than below so each group reads as
 * starting fresh.
 */
@Composable
fun SectionHeader(text: String) {
  Text(
    text,
    style = MaterialTheme.typography.labelLarge,
    color = MaterialTheme.colorScheme.primary,
    modifier = Modifier.padding(start = 24.dp, top = 20.dp, bottom = 4.dp),
  )
}

/**
 * A small text line. `error` only switches its colour from onSurfaceVariant to the error colour;
 * padding and style stay the same.
 */
@Composable
fun Footnote(text: String, error: Boolean = false) {
  Text(
    text = text,
    style = MaterialTheme.typography.bodySmall,
    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
  )
}

/**
 * The label takes all remaining width through weight, so the switch always stays at the row's end
 * however long the label is.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)) {
    Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    Spacer(Modifier.width(12.dp))
    Switch(checked = checked, onCheckedChange = onChange)
  }
}

/**
 * The empty string stands for Automatic and is matched exactly, as are the FIAT_CHOICES codes. For
 * example, selected "" with automaticCode "EUR" highlights "Automatic (EUR)". A code outside
 * FIAT_CHOICES highlights no chip.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CurrencyChips(selected: String, automaticCode: String, onSelect: (String) -> Unit) {
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
    FilterChip(selected = selected == "", onClick = { onSelect("") }, label = { Text("Automatic ($automaticCode)") })
    FIAT_CHOICES.forEach { code ->
      FilterChip(selected = selected == code, onClick = { onSelect(code) }, label = { Text(code) })
    }
  }
}

/**
 * One boolean drives both chips, so exactly one of them is always selected.
 */
@Composable
private fun UnitChips(btcUnit: Boolean, onSelect: (Boolean) -> Unit) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(horizontal = 24.dp)) {
    FilterChip(selected = !btcUnit, onClick = { onSelect(false) }, label = { Text(UNIT_SATS) })
    FilterChip(selected = btcUnit, onClick = { onSelect(true) }, label = { Text(UNIT_BTC) })
  }
}

/** The fee cap as a text field, committed on focus loss (Done clears focus) — never per
 *  keystroke. The committed outcome decides what the field shows afterwards; a note, if any, is
 *  shown beside the field. */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongParameterList")
@Composable
private fun FeeCapField(
  loaded: Boolean,
  storedSats: Long,
  note: String?,
  noteIsWarning: Boolean,
  onCommit: (String) -> SpendingCap.Outcome,
) {
  // Keyed on `loaded`, so the text is rebuilt from storedSats when loading finishes (false to
  // true). A later change to storedSats alone does not overwrite what the user sees.
  var text by rememberSaveable(loaded) { mutableStateOf(SpendingCap.storedText(storedSats)) }
  // Remembers the previous focus state, so the commit fires only on a focused-to-unfocused
  // transition.
  var wasFocused by remember { mutableStateOf(false) }
  val focus = LocalFocusManager.current
  // When the keyboard closes while the field had focus, clear focus after a short grace so the
  // focus-loss commit runs.
  val imeVisible = WindowInsets.isImeVisible
  // The effect restarts whenever the keyboard shows or hides. If the keyboard reappears within 300
  // ms, the pending clear is cancelled with the old effect. If the keyboard is dismissed without
  // Done, the focus-loss commit still runs.
  LaunchedEffect(imeVisible) {
    if (!imeVisible && wasFocused) {
      kotlinx.coroutines.delay(300)
      focus.clearFocus()
    }
  }
  // Number keyboard with a Done action. Done only clears focus, which lets onFocusChanged perform
  // the commit.
  OutlinedTextField(
    value = text,
    onValueChange = { text = it },
    placeholder = { Text(FEE_CAP_PROMPT) },
    singleLine = true,
    keyboardOptions =
      androidx.compose.foundation.text.KeyboardOptions(
        keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
        imeAction = androidx.compose.ui.text.input.ImeAction.Done,
      ),
    keyboardActions =
      androidx.compose.foundation.text.KeyboardActions(onDone = { focus.clearFocus() }),
    modifier =
      Modifier.fillMaxWidth()
        .padding(horizontal = 24.dp, vertical = 4.dp)
        .onFocusChanged { f ->
          if (wasFocused && !f.isFocused) text = SpendingCap.fieldText(onCommit(text), text)
          // Updated after the commit check on purpose. Reading the old value first is what detects
          // losing focus, and the first unfocused callback cannot commit because wasFocused starts
          // false.
          wasFocused = f.isFocused
        },
  )
  // The note comes from the model after a commit. NoticeAmber is used when the model flags it as a
  // warning.
  note?.let {
    Text(
      it,
      style = MaterialTheme.typography.bodySmall,
      color = if (noteIsWarning) NoticeAmber else MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
    )
  }
}

/** Amber used for warning notes. */
val NoticeAmber = Color(0xFFE8710A)

/**
 * Templates whose %s is filled with the distributor label wrapped by isolatedNameSpan. STANDING is
 * used for the chosen one, CHOOSE for the others.
 */
const val WAKE_ROW_STANDING = "Waking through %s"
const val WAKE_ROW_CHOOSE = "Wake through %s"
const val WAKE_ROW_STOP = "Stop background wakes"

/** The distributor picker rows: one tappable row per candidate distributor, each with its package
 *  under its name; while one is chosen a row offers stopping background wakes; a refusal returned by
 *  the surface is shown as a footnote. */
@Composable
private fun WakeDistributorRows(surface: WakeSurface) {
  val chosen =
    surface.chosenDistributor.collectAsStateWithLifecycle()
  // The last refusal is held only in this composition. A successful call returns null and clears
  // it.
  val refusal = remember { mutableStateOf<String?>(null) }
  // With no candidates, nothing is drawn at all: no stop row and no refusal footnote, even if a
  // distributor is still chosen.
  if (surface.distributors.isEmpty()) return
  surface.distributors.forEach { distributor ->
    val isChosen = distributor.packageName == chosen.value
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      modifier =
        Modifier.fillMaxWidth()
          .clickable { refusal.value = surface.chooseDistributor(distributor.packageName) }
          .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
      // For example, with label "X" the row reads "Wake through X" until X is chosen and "Waking
      // through X" after. takeIf returns null for the chosen row, which selects the STANDING
      // template.
      Text(
        WAKE_ROW_CHOOSE.format(isolatedNameSpan(distributor.label)).takeIf { !isChosen }
          ?: WAKE_ROW_STANDING.format(isolatedNameSpan(distributor.label)),
        style = MaterialTheme.typography.bodyLarge,
      )
      // The package name goes under the label, so two distributors with the same label can still
      // be told apart.
      Text(
        distributor.packageName,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
  // Shown whenever any package is chosen, even one that is not in the current candidate list.
  if (chosen.value != null) {
    Text(
      WAKE_ROW_STOP,
      style = MaterialTheme.typography.bodyLarge,
      color = MaterialTheme.colorScheme.error,
      modifier =
        Modifier.fillMaxWidth()
          .clickable { refusal.value = surface.forgetDistributor() }
          .padding(horizontal = 24.dp, vertical = 12.dp),
    )
  }
  // Either tap handler can set this. It shows the latest refusal returned by choose or forget, and
  // nothing once a call returns null.
  refusal.value?.let { Footnote(it) }
}
