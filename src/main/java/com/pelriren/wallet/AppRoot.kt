/*
 * Paints the wallet's top-level Compose UI from the state flows that AppModel exposes. PelrirenRoot
 * reads the root destination and the lock flag, lays out one inset-padded chrome, and then paints
 * either the lock screen or the chosen destination. On the Shell, a compass row sits above a tab
 * body. The Wallet tab maps each ShellScreen to its screen and maps system back to the matching
 * model call. These composables only read flows and forward clicks to AppModel methods, so
 * navigation changes in the model and reaches the screen by recomposition. The file also holds
 * claim timing constants, refusal texts and pure predicates that can be checked without composing
 * anything.
 */
package com.pelriren.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.ui.backup.BackupCeremonyScreen
import com.pelriren.wallet.ui.contacts.ContactsScreen
import com.pelriren.wallet.ui.detail.PaymentDetailScreen
import com.pelriren.wallet.ui.home.HomeScreen
import com.pelriren.wallet.ui.notify.AndroidNotificationPermissionReader
import com.pelriren.wallet.ui.notify.SharedPrefsNotificationAskRecord
import com.pelriren.wallet.ui.notify.rememberNotificationAskMoment
import com.pelriren.wallet.ui.onboarding.OnboardingFlow
import com.pelriren.wallet.ui.receive.NotificationAsk
import com.pelriren.wallet.ui.receive.NotificationPermission
import com.pelriren.wallet.ui.receive.ReceiveScreen
import com.pelriren.wallet.ui.seedwelcome.GuestImportScreen
import com.pelriren.wallet.ui.seedwelcome.SeedWelcomeScreen
import com.pelriren.wallet.ui.seedwelcome.SweepConfirmScreen
import com.pelriren.wallet.ui.send.ConfirmScreen
import com.pelriren.wallet.ui.send.SendScreen
import com.pelriren.wallet.ui.settings.LegalDoc
import com.pelriren.wallet.ui.settings.LegalDocScreen
import com.pelriren.wallet.ui.settings.LegalHubScreen
import com.pelriren.wallet.ui.settings.SettingsFlow
import com.pelriren.wallet.ui.tai.TaiTab
import com.pelriren.wallet.ui.theme.pelrirenColorScheme

/** Hard time budget for a claim. */
const val CLAIM_HARD_BUDGET_MILLIS: Long = 180_000

/** Pause before a claim retries after healing. */
const val CLAIM_HEAL_BACKOFF_MILLIS: Long = 1_000

/** How long a claim lingers on a multi-part payment. */
const val CLAIM_MPP_LINGER_MILLIS: Long = 8_000

/** How long a claim may stay quiet after it reports ready. */
const val CLAIM_READY_QUIET_MILLIS: Long = 45_000

/**
 * Tells the user that an erase stopped because the wallet's files could not be removed, and that
 * the recovery words are still in the keystore. Like the other texts here, it begins in lower
 * case.
 */
const val ERASE_FILES_SURVIVED: String =
    "this phone wouldn't let go of the wallet's files — the erase stopped there, and your recovery words are still in this phone's keystore. Try again."

/**
 * Tells the user that the keystore holds no recovery words for this wallet and points them to
 * their written words.
 */
const val SEED_NOT_IN_VAULT: String =
    "this wallet's recovery words aren't in the phone's keystore — restore from your written words"

/**
 * Tells the user that an erase stopped because what tai remembered could not be removed, so the
 * old wallet's facts are still readable.
 */
const val TAI_MEMORY_ERASE_RESIDUE: String =
    "this phone wouldn't let go of what tai remembered — the erase stopped there, and the old wallet's facts are still readable. Try again."

/**
 * Tells the user that no recovery words were made because the phone could not record that a backup
 * is owed.
 */
const val VOW_UNRECORDABLE: String =
    "this phone couldn't record that a backup is owed, so no recovery words were made — try again"

/**
 * The refusal shown when the phone won't say whether the words carry a
 * passphrase, so a look-around would search the wrong wallet; [why] names the cause.
 */
fun lookAroundBlind(why: String) =
    "this phone wouldn't say whether your words carry a passphrase (\"25th word\"), " +
        "and a look-around without it would search a different wallet and call it " +
        "empty — $why"

/**
 * Whether the engine handle exists — true while the engine is syncing or ready.
 */
fun engineHandleExists(state: EngineState): Boolean =
    state == EngineState.Syncing || state == EngineState.Ready

/**
 * The app's root: it paints the destination [AppModel.root] names. The `when`
 * lists every [RootDestination] without an `else`, so a new destination must be
 * painted here before this compiles. While [AppModel.locked] stands, the lock
 * screen is painted instead of any destination.
 */
@Composable
fun PelrirenRoot(model: AppModel, btcUnit: Boolean) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // destination changes made in the background are painted on return.
    val root by model.root.collectAsStateWithLifecycle()
    // The foreground edges are reported to the model, which owns the lock timer.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.onStarted() }
    // ON_START and ON_STOP are paired, so the model sees each trip through the background as a
    // matched stop and start.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.onStopped() }
    // With remote wake configured (a distributor registration standing), the notification
    // permission is asked as the app opens, once per launch; Receive then asks nothing.
    val context = LocalContext.current
    val askRecord = remember { SharedPrefsNotificationAskRecord(context) }
    val askAtLaunch = rememberNotificationAskMoment(remember { AndroidNotificationPermissionReader(context, askRecord) }, askRecord) {}
    var launchAsked by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!launchAsked && NotificationAsk.atLaunch(remoteWakeConfigured(model))) askAtLaunch()
        launchAsked = true
    }
    // The app follows the system's dark setting.
    MaterialTheme(colorScheme = pelrirenColorScheme(isSystemInDarkTheme())) {
        // Every branch below, the lock screen included, is a child of this one Column, so the
        // insets are applied exactly once.
        RootChrome {
            // Unlike the other reads in this file, this uses plain collectAsState, which keeps
            // collecting for as long as this part of the composition exists, whatever the
            // lifecycle state.
            val locked by model.locked.collectAsState()
            // The lock wins over every destination below.
            if (locked) {
                AppLockScreen(model)
                // Returning from the content lambda skips both the compass and the destination
                // Box, so no part of a locked wallet is composed under the lock screen.
                return@RootChrome
            }
            // The wordmark compass is painted only on the Shell.
            if (root == RootDestination.Shell) WordmarkCompass(model)
            // weight(1f) gives the destination all the height left once the compass row (present
            // only on the Shell) has been measured.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // No `else`: a new destination is a compile error here until it is painted.
                when (root) {
                    // Onboarding gets the model's onboarding part; its legal link opens the legal texts.
                    RootDestination.Onboarding -> OnboardingRoot(model)

                    // The ceremony's finish is bound to AppModel.backupFinished, so leaving the
                    // ceremony is handled by the model.
                    RootDestination.Backup -> BackupCeremonyScreen(
                        model.backup,
                        onFinished = PelrirenRootBackupFinished(model),
                    )

                    // SeedWelcomeRoot picks the look or the sweep from its own flow.
                    RootDestination.SeedWelcome -> SeedWelcomeRoot(model)

                    // btcUnit is passed through to the Wallet tab's screens that show amounts.
                    RootDestination.Shell -> Shell(model, btcUnit)
                }
            }
        }
    }
}

/** Remote wake is configured while a distributor registration stands; the notification ask reads it. */
private fun remoteWakeConfigured(model: AppModel): Boolean = model.wakeLink.chosenDistributor.value != null

/**
 * The root's chrome — window insets handled once, for everything the root
 * renders: the system bars, the display cutout and the keyboard.
 */
@Composable
fun RootChrome(content: @Composable ColumnScope.() -> Unit) = Surface(Modifier.fillMaxSize()) {
    // union takes the larger inset on each side. With the keyboard open, for example, the bottom
    // padding is the keyboard's height, not the navigation bar plus the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(
                WindowInsets.systemBars
                    .union(WindowInsets.displayCutout)
                    .union(WindowInsets.ime),
            ),
    ) { content() }
}

/**
 * Whether the wordmark compass is live: never on the send confirmation, and not
 * on the sweep-in confirmation while the sweep is running.
 */
fun compassEnabled(
    screen: ShellScreen,
    sweepPhase: com.pelriren.wallet.ui.seedwelcome.SweepConfirmPhase?,
): Boolean = when (screen) {
    is ShellScreen.Confirm -> false
    is ShellScreen.SweepInConfirm ->
        sweepPhase !is com.pelriren.wallet.ui.seedwelcome.SweepConfirmPhase.Sweeping
    else -> true
}

/**
 * The wordmark compass: one centered row on the Shell whose label walks home,
 * with the settings door on its far edge where [settingsDoorVisible] allows it.
 */
@Composable
private fun WordmarkCompass(model: AppModel) {
    // The screen drives both the compass's enabled state and whether the settings door shows.
    val screen by model.shellScreen.collectAsStateWithLifecycle()
    // The phase is collected only where the sweep confirmation is what's composed.
    val sweepPhase = (screen as? ShellScreen.SweepInConfirm)
        ?.let { it.confirm.phase.collectAsStateWithLifecycle().value }
    // The label is centred and the door is aligned to CenterEnd inside the same Box, so showing or
    // hiding the door never shifts the label.
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // enabled comes from compassEnabled. On Confirm it is false. On SweepInConfirm it is false
        // only while the phase is Sweeping. On every other screen sweepPhase is null and the
        // result is true.
        TextButton(
            onClick = model::goHome,
            enabled = compassEnabled(screen, sweepPhase),
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) { compassLabel() }
        // The tab is read here only to decide whether the settings door shows.
        val tab by model.shellTab.collectAsStateWithLifecycle()
        // Example: on the Wallet tab with Settings shown, the screen is not Home and the tab is
        // not Tai, so the door stays hidden.
        if (settingsDoorVisible(tab, screen)) {
            TextButton(
                onClick = model::openSettingsFromChrome,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) { settingsDoorLabel() }
        }
    }
}

/**
 * Where the settings door shows: on Home, and on the Tai tab while the screen
 * is Settings.
 */
fun settingsDoorVisible(tab: ShellTab, screen: ShellScreen): Boolean =
    screen == ShellScreen.Home ||
        (tab == ShellTab.Tai && screen is ShellScreen.Settings)

/**
 * The app lock: asks to unlock on arrival, shows the refusal if there is one,
 * and the button is the retry.
 */
@Composable
private fun AppLockScreen(model: AppModel) {
    // A null refusal leaves out the whole refusal block, spacer included.
    val refusal by model.lockRefusal.collectAsStateWithLifecycle()
    // One prompt on arrival; the button is the manual retry.
    LaunchedEffect(Unit) { model.unlockOnArrival() }
    // The content is centred vertically and horizontally, with 28dp of side padding that keeps a
    // long refusal text off the screen edges.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.wordmark),
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.lock_title),
            style = MaterialTheme.typography.titleMedium,
        )
        // The spacer sits inside let, so the gap appears only together with the refusal text.
        refusal?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                text = it, // platform text: the prompt's own refusal
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(20.dp))
        // The button calls model.unlock directly, so pressing it retries the unlock whether or not
        // a refusal is showing.
        Button(onClick = model::unlock) { unlockLabel() }
        Spacer(Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.lock_words_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The wordmark row's label, the settings door's label and the unlock button's label. */
@Composable
private fun RowScope.compassLabel() = ComposableSingletonsAppRootKt.wordmarkLambda(this)

@Composable
private fun RowScope.settingsDoorLabel() = ComposableSingletonsAppRootKt.homeSettingsLambda(this)

@Composable
private fun RowScope.unlockLabel() = ComposableSingletonsAppRootKt.lockUnlockLambda(this)

/**
 * Onboarding, with the legal texts settings holds: the link opens the hub, a row opens one text,
 * and system back steps out one level.
 */
@Composable
private fun OnboardingRoot(model: AppModel) {
    var legalHub by rememberSaveable { mutableStateOf(false) }
    var legalDoc by rememberSaveable { mutableStateOf<LegalDoc?>(null) }
    val doc = legalDoc
    when {
        doc != null -> {
            BackHandler { legalDoc = null }
            LegalDocScreen(doc)
        }
        legalHub -> {
            BackHandler { legalHub = false }
            LegalHubScreen { legalDoc = it }
        }
        else -> OnboardingFlow(model.onboarding, { legalHub = true })
    }
}

/**
 * The seed welcome's host: the look, then the sweep confirmation. System back
 * finishes the look, and steps back from the sweep to the look.
 */
@Composable
private fun SeedWelcomeRoot(model: AppModel) {
    // The stage is null until the model sets one, and nothing is painted until then.
    val welcome by model.seedWelcome.collectAsStateWithLifecycle()
    when (val stage = welcome) {
        null -> Unit // nothing to paint yet
        is SeedWelcomeStage.Look -> {
            // Back in the look is handled by the stage's own model, not by AppModel.
            BackHandler { stage.model.finish() }
            // The look's forward action is AppModel.openSeedWelcomeSweep, which moves the stage on
            // to Sweep.
            SeedWelcomeScreen(stage.model, model::openSeedWelcomeSweep)
        }
        is SeedWelcomeStage.Sweep -> {
            // Back from the sweep goes through AppModel, which steps the stage back to the look.
            BackHandler { model.backFromSeedWelcomeSweep() }
            // Done makes the same finish call on the stage's model that back makes in the look
            // stage.
            SweepConfirmScreen(stage.confirm, onDone = { stage.model.finish() })
        }
    }
}

/** The shell: the current tab above a row of tab entries. */
@Composable
private fun Shell(model: AppModel, btcUnit: Boolean) {
    // The tab decides which body is painted and which entry is drawn as selected.
    val tab by model.shellTab.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        // weight(1f) lets the body take all the height except what the divider and the tab row
        // need.
        Box(Modifier.weight(1f)) {
            when (tab) {
                ShellTab.Wallet -> WalletTab(model, btcUnit)
                ShellTab.Tai -> {
                    // Back on the Tai tab returns to the Wallet tab.
                    BackHandler { model.selectTab(ShellTab.Wallet) }
                    // The Tai tab gets the model's tai parts, plus the wallet lane, the ledger and
                    // the worker surface. WalletTab is not composed while this tab is up, so its
                    // back handler is not in effect.
                    TaiTab(
                        model.taiGate,
                        model.taiChat,
                        model.taiPairing,
                        model.taiMemory,
                        walletLane = model.walletLane,
                        ledger = model.taiLedger,
                        workerSurface = model.taiWorkerSurface,
                    )
                }
            }
        }
        HorizontalDivider()
        // Both entries have weight 1f, so each takes exactly half the row.
        Row(Modifier.fillMaxWidth()) {
            ShellTabEntry(
                label = stringResource(R.string.tab_wallet),
                selected = tab == ShellTab.Wallet,
                modifier = Modifier.weight(1f),
                onClick = { model.selectTab(ShellTab.Wallet) },
            )
            ShellTabEntry(
                label = stringResource(R.string.tab_tai),
                selected = tab == ShellTab.Tai,
                modifier = Modifier.weight(1f),
                onClick = { model.selectTab(ShellTab.Tai) },
            )
        }
    }
}

/**
 * A selected entry is drawn bold in the primary colour, and an unselected one at normal weight in
 * onSurfaceVariant.
 */
@Composable
private fun ShellTabEntry(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, modifier = modifier) {
        val weight = if (selected) FontWeight.Bold else FontWeight.Normal
        Text(
            text = label,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = weight,
        )
    }
}

/** The Wallet tab: paints the current [ShellScreen] and routes system back off Home. */
@Composable
private fun WalletTab(model: AppModel, btcUnit: Boolean) {
    val shown by model.shellScreen.collectAsStateWithLifecycle()
    // The handler is off on Home, so system back there goes past this handler to whatever handles
    // back outside it.
    BackHandler(enabled = shown != ShellScreen.Home) {
        // Confirm steps back to Send rather than Home. The else branch covers Receive, Send and
        // Settings, which all return home; Home never reaches this when because the handler is off
        // there.
        when (shown) {
            is ShellScreen.Confirm -> model.backToSend()
            is ShellScreen.SweepInConfirm -> model.backFromSweepInConfirm()
            is ShellScreen.SweepIn -> model.backFromSweepIn()
            is ShellScreen.Detail -> model.backFromDetail()
            is ShellScreen.Contacts -> model.backFromContacts()
            else -> model.backToHome()
        }
    }
    // Binding shown to a local val lets the `is` branches smart-cast, which a delegated property
    // does not allow.
    when (val screen = shown) {
        ShellScreen.Home -> {
            // Settings are collected only in the branches whose screens use them.
            val settings by model.settings.state.collectAsStateWithLifecycle()
            HomeScreen(
                model.home,
                btcUnit,
                settings.fiatCurrency,
                model::openReceive,
                model::openSend,
                {},
                model::openDetail,
            )
        }
        ShellScreen.Receive -> {
            val settings by model.settings.state.collectAsStateWithLifecycle()
            val context = LocalContext.current
            // remember has no keys, so the record and the reader are built once each time Receive
            // enters the composition and are rebuilt after leaving and coming back.
            val record = remember { SharedPrefsNotificationAskRecord(context) }
            val reader = remember { AndroidNotificationPermissionReader(context, record) }
            // The permission is first read when Receive is composed. The ON_START effect and the
            // ask result below overwrite it.
            var permission by remember { mutableStateOf(reader.status()) }
            // Re-read the permission whenever the app comes back to the foreground.
            LifecycleEventEffect(Lifecycle.Event.ON_START) { permission = reader.status() }
            // The ask moment's result is written straight into permission, so the screen updates
            // without waiting for the next ON_START.
            val askNotifications = rememberNotificationAskMoment(
                reader,
                record,
                onResult = { permission = it },
            )
            // The third argument is true only for Denied. Every other permission status passes
            // false.
            ReceiveScreen(
                model.receive,
                settings.groupedAddresses,
                permission == NotificationPermission.Denied,
                onBack = model::backToHome,
                onAskNotifications = {
                    if (NotificationAsk.whenReceiving(remoteWakeConfigured(model), reader.status())) askNotifications()
                },
            )
        }
        // Send's forward action opens Confirm, and back from Confirm returns here through
        // backToSend.
        ShellScreen.Send -> SendScreen(model.send, model::openConfirm)
        is ShellScreen.Confirm -> {
            // The first callback returns home and the second goes back to Send.
            val settings by model.settings.state.collectAsStateWithLifecycle()
            ConfirmScreen(
                screen.model,
                settings.groupedAddresses,
                model::backToHome,
                model::backToSend,
            )
        }
        is ShellScreen.Settings -> SettingsFlow(
            model.settings,
            screen.erase,
            onSweepIn = model::openSweepIn,
            onConnections = model::openContacts,
            revealModel = screen.reveal,
            wakeSurface = model.wakeLink,
            backup = model.backupFacts,
            updates = model.updates,
        )
        is ShellScreen.Contacts -> ContactsScreen(screen.model, btcUnit, model::openDetail)
        is ShellScreen.Detail -> {
            // The detail screen shows amounts in btcUnit and in the fiat currency from settings.
            val settings by model.settings.state.collectAsStateWithLifecycle()
            PaymentDetailScreen(screen.model, btcUnit, settings.fiatCurrency)
        }
        is ShellScreen.SweepIn -> GuestImportScreen(screen.guest, model::openSweepInConfirm)
        is ShellScreen.SweepInConfirm -> SweepConfirmScreen(screen.confirm, model::sweepInDone)
    }
}
