/*
 * Draws the wallet onboarding screens and routes user actions back to an OnboardingModel.
 * OnboardingFlow collects the model's step, error and slow-start flows and picks one screen for
 * the current step. The screens never see the model; they get plain values and lambdas, so each
 * can be previewed with fixed inputs. RestoreScreen keeps the typed seed and passphrase in local
 * state and passes them out only when the restore button is pressed, and the seed's word count
 * decides whether that button is enabled. The previews at the end render each screen alone and the
 * whole flow over a model built on FakeWalletEngine.
 */
package com.pelriren.wallet.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.R
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.ui.backup.SecureScreen
import com.pelriren.wallet.ui.glass.StandingActions

/** Word-count colour once the pasted seed has a valid word count. */
private val ArrivedGreen = Color(0xFF2E9E44)

/**
 * The onboarding flow host: Welcome → Creating → Created (unbacked notice) →
 * Done; or Restore. Stateless — reads [OnboardingModel]'s state flows and invokes
 * its actions. The Done step renders only an empty box.
 *
 * `onLegal` is invoked from the welcome screen's legal row.
 */
@Composable
fun OnboardingFlow(
    model: OnboardingModel,
    onLegal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collector stops while the lifecycle is below STARTED and recomposes this function on
    // every new value, so a change in any of the four flows redraws the current step.
    val step by model.step.collectAsStateWithLifecycle()
    val createError by model.createError.collectAsStateWithLifecycle()
    val restoreError by model.restoreError.collectAsStateWithLifecycle()
    val startupSlow by model.startupSlow.collectAsStateWithLifecycle()

    // System back returns to Welcome on the steps where backEnabledFor allows it.
    BackHandler(enabled = backEnabledFor(step)) { model.backToWelcome() }

    // The Surface fills the screen and gives every step the same background, so changing steps
    // swaps only the content inside it.
    Surface(modifier = modifier.fillMaxSize()) {
        // Binding the step to a local lets the `is` branches smart-cast, so CreatedUnbacked can
        // read current.notice; a delegated `by` property cannot be smart-cast.
        when (val current = step) {
            // Only this step is given createError, so a create failure is visible only while the
            // flow is on Welcome.
            OnboardingStep.Welcome -> WelcomeScreen(
                onCreate = model::create,
                onRestore = model::chooseRestore,
                onLegal = onLegal,
                error = createError,
            )
            // The startupSlow flag is shared: it drives this screen and also RestoreScreen while a
            // restore runs.
            OnboardingStep.Creating -> CreatingScreen(slow = startupSlow)
            // Restore and Restoring go through the same branch, so RestoreScreen stays in
            // composition across the switch and its remembered seed and passphrase are kept; only
            // the restoring flag changes.
            OnboardingStep.Restore, OnboardingStep.Restoring -> {
                // SecureScreen is composed only inside this branch, so it leaves composition as
                // soon as the step moves off Restore or Restoring.
                SecureScreen() // Seed screens capture nothing.
                RestoreScreen(
                    restoring = step == OnboardingStep.Restoring,
                    error = restoreError,
                    onRestore = model::restore,
                    slow = startupSlow,
                )
            }
            is OnboardingStep.CreatedUnbacked -> CreatedUnbackedScreen(
                notice = current.notice,
                onContinue = model::continueFromUnbacked,
            )
            is OnboardingStep.Done -> Box(Modifier.fillMaxSize())
        }
    }
}

/** Welcome: create a wallet in-app, restore one from a seed, or open the legal text. */
@Composable
fun WelcomeScreen(
    onCreate: () -> Unit,
    onRestore: () -> Unit,
    onLegal: () -> Unit,
    error: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one below both have weight 1f and split the leftover height equally,
        // which puts the wordmark and tagline between them and pushes the buttons toward the
        // bottom.
        Spacer(Modifier.weight(1f))
        Text(
            text = stringResource(R.string.onboarding_wordmark),
            fontSize = 42.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_tagline),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.weight(1f))
        // A null error adds no row at all, so the create button does not shift until there is a
        // message.
        if (error != null) {
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 14.dp),
            )
        }
        // The create button runs model.create directly; it is never disabled here, so repeated
        // taps reach the model.
        Button(
            onClick = onCreate,
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
        ) { Text(stringResource(R.string.onboarding_create)) }
        Spacer(Modifier.height(14.dp))
        TextButton(onClick = onRestore) { Text(stringResource(R.string.onboarding_restore)) }
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_legal_lead),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The legal link only calls the caller's onLegal; this screen has no navigation of its
        // own.
        TextButton(onClick = onLegal) { Text(stringResource(R.string.onboarding_legal_link)) }
        // The fixed 40dp bottom gap keeps the legal link clear of the screen edge, since the
        // weighted spacers take all other free height.
        Spacer(Modifier.height(40.dp))
    }
}

/** Shown while the wallet is being created; [slow] adds a slow-start notice. */
@Composable
fun CreatingScreen(slow: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The indicator has no progress value, so it spins for as long as the Creating step lasts.
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.creating_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.creating_body),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Slow-start disclosure.
        if (slow) {
            // The extra spacer and text appear only when slow is true, so the column re-centres
            // and moves up when the notice arrives.
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.creating_slow),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shown after a create whose backup could not be confirmed: displays the engine's
 * [notice] (never the seed) and a continue button.
 */
@Composable
fun CreatedUnbackedScreen(
    notice: String,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            // A zero-width space after each period lets the text wrap there.
            notice.replace(".", ".\u200B"),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // Continue calls model.continueFromUnbacked; the screen itself does not change step.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
        ) { Text(stringResource(R.string.backup_done_continue)) }
    }
}

/**
 * Restore wallet screen: seed paste plus an optional passphrase. The restore
 * button is enabled only for a valid seed word count and while no restore runs.
 */
@Composable
fun RestoreScreen(
    restoring: Boolean,
    error: String?,
    onRestore: (seed: String, passphrase: String) -> Unit,
    modifier: Modifier = Modifier,
    slow: Boolean = false,
) {
    // Seed and passphrase are held in memory only; just the passphrase toggle is saveable.
    var seed by remember { mutableStateOf("") }
    // Like the seed, the passphrase uses plain remember, so both are emptied if the activity is
    // recreated.
    var passphrase by remember { mutableStateOf("") }
    // Because only this flag is saveable, after recreation the passphrase field can be open again
    // but empty.
    var showPassphrase by rememberSaveable { mutableStateOf(false) }

    // The count is recomputed on every recomposition, so every keystroke updates both the label
    // and the button state.
    val words = seedWordCount(seed)
    // validCount alone decides the label text, its colour and, together with restoring, whether
    // the button is enabled.
    val validCount = words in VALID_SEED_WORD_COUNTS

    // StandingActions gets two separate slots: the form goes in content and the restore button in
    // actions. The four padding values are given as start, top, end and bottom.
    StandingActions(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp, 24.dp, 16.dp, 0.dp),
        actionsPadding = PaddingValues(32.dp, 20.dp, 32.dp, 24.dp),
        content = {
            Text(
                stringResource(R.string.restore_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.restore_instruction),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )

            SeedPasteBox(
                value = seed,
                onValueChange = { seed = it },
                enabled = !restoring,
            )
            Text(
                text = if (validCount) stringResource(R.string.restore_word_count, words)
                else stringResource(R.string.restore_word_count_invalid, words),
                style = MaterialTheme.typography.labelMedium,
                color = if (validCount) ArrivedGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            )

            if (showPassphrase) {
                // The field is disabled while a restore runs, so the passphrase cannot change
                // under an attempt in progress.
                PassphraseField(
                    value = passphrase,
                    onValueChange = { passphrase = it },
                    enabled = !restoring,
                )
                Text(
                    stringResource(R.string.restore_passphrase_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            } else {
                // This only ever sets the flag to true; once the field is shown, there is no
                // control here to hide it again.
                TextButton(
                    onClick = { showPassphrase = true },
                    enabled = !restoring,
                ) { Text(stringResource(R.string.restore_passphrase_offer)) }
            }

            if (error != null && !restoring) {
                // The error is hidden while restoring, so a message from an earlier attempt does
                // not show during a retry.
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // Disclaimers.
            Text(
                stringResource(R.string.restore_note_lightning),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Text(
                stringResource(R.string.restore_note_hardware),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Text(
                stringResource(R.string.restore_note_muun),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        },
        actions = {
            Button(
                onClick = { onRestore(seed, if (showPassphrase) passphrase else "") },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
                enabled = validCount && !restoring,
            ) {
                // The spinner replaces the label inside the button, which is disabled at the same
                // time, so a second restore cannot start.
                if (restoring) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    // When the passphrase field was never opened, the click lambda above sends an
                    // empty passphrase, even if text was typed before.
                    Text(stringResource(R.string.restore_button))
                }
            }
            if (restoring && slow) {
                // Slow-start disclosure while a restore is running.
                Text(
                    stringResource(R.string.creating_slow),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
        },
    )
}

/** Monospace multi-line seed input with a placeholder. */
@Composable
private fun SeedPasteBox(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
) {
    // The placeholder and the input share one style, so the hint sits exactly where the typed text
    // will begin.
    val monoStyle = TextStyle(
        color = MaterialTheme.colorScheme.onSurface,
        fontFamily = FontFamily.Monospace,
        fontSize = 16.sp,
    )
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // BasicTextField has no placeholder param: layer the hint text over it.
        Box(modifier = Modifier.padding(12.dp)) {
            // Box draws its children in order, so the hint is drawn first, the text field lies on
            // top, and the hint disappears once value is non-empty.
            if (value.isEmpty()) {
                Text(
                    stringResource(R.string.restore_placeholder),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = monoStyle,
                )
            }
            // KeyboardType.Password asks the input method for a password keyboard, which usually
            // means no suggestions or learned words; it does not mask the text, because no visual
            // transformation is set.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                textStyle = monoStyle,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 100.dp),
            )
        }
    }
}

/** Monospace single-line passphrase field with a placeholder. */
@Composable
private fun PassphraseField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
) {
    // A separate but identical style is built here, so changing the seed box font does not change
    // this field.
    val monoStyle = TextStyle(
        color = MaterialTheme.colorScheme.onSurface,
        fontFamily = FontFamily.Monospace,
        fontSize = 16.sp,
    )
    // The same surface, shape and padding as the seed box make the two inputs look alike.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Box(modifier = Modifier.padding(12.dp)) {
            // The hint shows only while the passphrase is empty and goes away on the first
            // character.
            if (value.isEmpty()) {
                Text(
                    stringResource(R.string.restore_passphrase_placeholder),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = monoStyle,
                )
            }
            // singleLine keeps the field to one row and stops Enter from inserting a newline;
            // unlike the seed box, there is no minimum height.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                enabled = enabled,
                textStyle = monoStyle,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// ── Previews ─

@Preview
@Composable
private fun WelcomePreview() {
    // Default MaterialTheme colours and type are used, because this preview applies no app theme.
    MaterialTheme {
        WelcomeScreen(onCreate = {}, onRestore = {}, onLegal = {})
    }
}

@Preview
@Composable
private fun WelcomeFailedPreview() {
    // A fixed error string lets the error row and its bottom padding above the create button be
    // checked.
    MaterialTheme {
        WelcomeScreen(
            onCreate = {},
            onRestore = {},
            onLegal = {},
            error = "Setup failed: the network interface could not start. Try again.",
        )
    }
}

@Preview
@Composable
private fun CreatingPreview() {
    // With slow false, only the spinner, title and body are shown.
    MaterialTheme { CreatingScreen(slow = false) }
}

@Preview
@Composable
private fun CreatingSlowPreview() {
    // With slow true, the extra notice in the error colour appears below the body.
    MaterialTheme { CreatingScreen(slow = true) }
}

@Preview
@Composable
private fun CreatedUnbackedPreview() {
    // The sample notice has three periods, so it shows where the zero-width spaces let the text
    // wrap.
    MaterialTheme {
        CreatedUnbackedScreen(
            notice = "Your wallet was created. The backup could not be confirmed. Back it up from settings.",
            onContinue = {},
        )
    }
}

@Preview
@Composable
private fun RestorePreview() {
    // No error and no restore running: the button's state follows only the word count of the empty
    // seed.
    MaterialTheme { RestoreScreen(restoring = false, error = null, slow = false, onRestore = { _, _ -> }) }
}

@Preview
@Composable
private fun RestoreFailedPreview() {
    MaterialTheme {
        // The error appears because restoring is false; with restoring true the same error would
        // be hidden.
        RestoreScreen(
            restoring = false,
            error = "Restore failed: this mnemonic did not restore onto an empty wallet (no listed receipt sheets).",
            slow = false,
            onRestore = { _, _ -> },
        )
    }
}

@Preview
@Composable
private fun OnboardingFlowPreview() {
    // The scope is tied to this preview's composition and is cancelled when the preview leaves it,
    // which also ends work the model started in it.
    val scope = rememberCoroutineScope()
    // remember builds the model once, so recomposition does not reset its state; the two strings
    // are passed to the constructor unchanged.
    val model = remember {
        OnboardingModel(
            FakeWalletEngine(),
            scope,
            "/preview",
            "regtest",
        )
    }
    MaterialTheme {
        // Hoisted so the lambda keeps identity across recompositions.
        val noop = remember<() -> Unit> { {} }
        // The flow collects the fake model's real flows, so this preview shows whatever step the
        // model starts in.
        OnboardingFlow(model = model, onLegal = noop)
    }
}
