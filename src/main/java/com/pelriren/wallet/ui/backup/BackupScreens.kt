/*
 * Renders the wallet's seed backup flow as Compose screens: a warnings screen, a seed reveal
 * screen and a completion screen, chosen by the step in the state that BackupModel exposes. Data
 * flows one way: each screen collects the model's state and calls model methods from its buttons,
 * effects and lifecycle events. The reveal screen also watches attached displays and reports the
 * cast state to the model, hiding the words while one is detected. SeedGrid measures the words and
 * their indices to pick a one- or two-column layout that SeedColumn then draws. The public
 * RevealContent and the internal WarningsContent take plain values, so previews can drive them
 * without a model.
 */
package com.pelriren.wallet.ui.backup

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.R
import com.pelriren.wallet.ui.glass.StandingActions
import kotlinx.coroutines.launch

/**
 * This tag is the only semantics node the seed grid exposes, because SeedGrid clears every
 * descendant's semantics before setting it.
 */
const val SEED_GRID_TAG = "backup-seed-grid"
private val WARNINGS_GUTTER = 24.dp
private val SEED_COLUMN_GUTTER = 12.dp
/**
 * The cell padding, number gap and minimum number width are used both to lay out each row in
 * SeedColumn and to estimate row width in SeedGrid, so the two-column check stays correct only
 * while both use the same values.
 */
private val SEED_CELL_PADDING = 10.dp
private val SEED_NUMBER_GAP = 8.dp
private val SEED_NUMBER_MIN_WIDTH = 22.dp

/**
 * Preview-only BIP-39 test-vector phrase. This is not wallet material.
 */
internal val PREVIEW_ONLY_TEST_VECTOR_WORDS = List(11) { "abandon" } + "about"

/**
 * The full backup ceremony: the warnings screen, the seed reveal and the completion screen,
 * selected by the model's current step.
 *
 * [doneLabel] is the label of the reveal screen's done button; it defaults to the generic label.
 * [onFinished] runs when the user leaves the completion screen.
 */
@Composable
fun BackupCeremonyScreen(
    model: BackupModel,
    doneLabel: String = stringResource(R.string.backup_done_default),
    onFinished: () -> Unit,
) {
    // The whole ceremony is marked secure, not only the reveal step.
    SecureScreen()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes from the latest state afterwards.
    val state by model.state.collectAsStateWithLifecycle()
    // Notifies the model when the ceremony leaves composition.
    DisposableEffect(model) {
        // onDispose also runs when a different model instance is passed in, before the effect
        // restarts for the new one.
        onDispose { model.screenHidden() }
    }
    // Exactly one screen is composed per step; only the reveal screen gets doneLabel and only the
    // completion screen gets onFinished.
    when (state.step) {
        BackupStep.Warnings -> BackupWarningsScreen(model)
        BackupStep.Reveal -> SeedRevealScreen(model, doneLabel)
        BackupStep.Done -> BackupDoneScreen(onFinished)
    }
}

/**
 * Screen 1: the warnings and the explicit "show backup words" confirmation.
 */
@Composable
fun BackupWarningsScreen(model: BackupModel) {
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The coroutine runs in a scope tied to this composition, so leaving the screen cancels an
    // acknowledgement that is still suspended.
    WarningsContent(
        error = state.error,
        onShowWords = { scope.launch { acknowledgeWarnings(model) } },
    )
}

/**
 * The warnings screen's pure presentation, split from [BackupWarningsScreen] for previews:
 * title, warning list, optional error text and the confirmation button.
 */
@Composable
internal fun WarningsContent(
    error: String?,
    onShowWords: () -> Unit,
) {
    // The confirmation button goes in the actions slot; the title, warnings and optional error
    // form the content.
    StandingActions(
        contentPadding = PaddingValues(top = 24.dp),
        actionsPadding = PaddingValues(
            start = WARNINGS_GUTTER,
            top = 20.dp,
            end = WARNINGS_GUTTER,
            bottom = 24.dp,
        ),
        actions = {
            Button(
                onClick = onShowWords,
            ) {
                Text(stringResource(R.string.backup_show_words))
            }
        },
    ) {
        CeremonyTitle()
        WarningsBlock()
        // The error text appears below the warnings only while the model's state carries a
        // non-null error.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(horizontal = WARNINGS_GUTTER),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun CeremonyTitle() {
    Text(
        modifier = Modifier.padding(horizontal = WARNINGS_GUTTER),
        text = stringResource(R.string.backup_title),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun WarningsBlock() {
    Column(
        modifier = Modifier.padding(horizontal = WARNINGS_GUTTER),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The list order is the display order of the bullets, and the strings are resolved again
        // on every recomposition.
        listOf(
            stringResource(R.string.backup_warning_paper),
            stringResource(R.string.backup_warning_voice),
            stringResource(R.string.backup_warning_cameras),
            stringResource(R.string.backup_warning_loss),
        ).forEach { bullet ->
            Row {
                Text(
                    text = "\u2022",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = bullet,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Screen 2: the seed words and the done button. The words are replaced by a refusal while
 * a cast is detected.
 */
@Composable
fun SeedRevealScreen(
    model: BackupModel,
    doneLabel: String = stringResource(R.string.backup_done_default),
) {
    // Marked secure here as well, so the reveal screen does not depend on its caller.
    SecureScreen()
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // castingNow is recomputed from DisplayManager callbacks, independent of the model's own
    // castRefusal flag.
    val castingNow = rememberCastingNow()
    // Reports every change of the observed cast state to the model.
    LaunchedEffect(castingNow) {
        model.castStateChanged(castingNow)
    }
    // ON_STOP calls screenHidden and ON_START launches onScreenShown, so the model hears each time
    // the reveal goes to or comes back from the background; screenVisible below runs only once per
    // entry into composition.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.screenHidden() }
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        scope.launch { onScreenShown(model) }
    }
    LaunchedEffect(Unit) { model.screenVisible() }
    // ORing in the local castingNow hides the words as soon as a display appears, even before the
    // model has handled castStateChanged; the model's flag alone can keep the refusal after the
    // display is gone.
    RevealContent(
        words = state.words,
        castRefusal = state.castRefusal || castingNow,
        error = state.error,
        doneLabel = doneLabel,
        onDone = { model.confirmBackedUp() },
    )
}

/**
 * The reveal screen's pure presentation: the cast refusal, the seed grid or the error text,
 * followed by the warnings and the done button. [SeedRevealScreen] is the model-wired parent.
 */
@Composable
fun RevealContent(
    words: List<String>,
    castRefusal: Boolean,
    error: String?,
    doneLabel: String,
    onDone: () -> Unit,
) {
    // Cast refusal shows NO words; the warnings and done button still stand.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        CeremonyTitle()
        // Order sets priority: a cast refusal hides the words even when words are present, and the
        // error shows only when no words are loaded; with no words and no error nothing appears
        // between the title and the warnings.
        when {
            castRefusal -> {
                Text(
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
                    text = stringResource(R.string.backup_cast_refusal),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            words.isNotEmpty() -> {
                SeedGrid(words)
            }
            error != null -> {
                Text(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    text = error,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The warnings and the done button appear in every branch, so the user can finish even
        // while words are refused.
        WarningsBlock()
        Button(
            modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 24.dp),
            onClick = onDone,
        ) {
            Text(doneLabel)
        }
    }
}

/**
 * Measures the widest word and the widest index so every index column has the same width.
 * Two columns are used only when the widest word fits into half the width left after the
 * column gutter and the index cell; otherwise the words use one full-width column.
 */
@Composable
private fun SeedGrid(words: List<String>) {
    val textMeasurer = rememberTextMeasurer()
    val wordStyle =
        MaterialTheme.typography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
        )
    val indexStyle =
        MaterialTheme.typography.bodySmall.copy(
            fontFamily = FontFamily.Monospace,
        )
    val density = LocalDensity.current
    // Words are measured with the same monospace bodyMedium style SeedColumn draws them in; an
    // empty list gives null, treated as 0.
    val widestWordPx = words.maxOfOrNull { word -> textMeasurer.measure(word, wordStyle, maxLines = 1).size.width }
    val widestWord = with(density) { (widestWordPx ?: 0).toDp() }
    // Every index from 1 to the word count is measured, so with 10 or more words the two-digit
    // numbers set the width.
    val widestNumberPx =
        (1..words.size).maxOfOrNull { number ->
            textMeasurer.measure(number.toString(), indexStyle, maxLines = 1).size.width
        }
    // The index column never drops below 22dp, whatever the measured digits come to.
    val numberWidth =
        with(density) { (widestNumberPx ?: 0).toDp() }
            .coerceAtLeast(SEED_NUMBER_MIN_WIDTH)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .clearAndSetSemantics { testTag = SEED_GRID_TAG },
    ) {
        // cellWidth is a row's fixed part, excluding the word. On a 393dp wide screen the maxWidth
        // is 345dp after 24dp of padding per side; with the 22dp minimum number width the
        // cellWidth is 20 + 22 + 8 = 50dp, so each word has (345 - 12) / 2 - 50 = 116.5dp.
        val cellWidth = SEED_CELL_PADDING * 2 + numberWidth + SEED_NUMBER_GAP
        val twoColumnWordWidth = (maxWidth - SEED_COLUMN_GUTTER) / 2 - cellWidth
        if (widestWord <= twoColumnWordWidth) {
            // The left column takes the extra word on odd counts: 12 words split 6 and 6, 13 words
            // split 7 and 6.
            val leftCount = (words.size + 1) / 2
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SEED_COLUMN_GUTTER),
                verticalAlignment = Alignment.Top,
            ) {
                SeedColumn(
                    words = words,
                    start = 0,
                    count = leftCount,
                    numberWidth = numberWidth,
                    modifier = Modifier.weight(1f),
                )
                SeedColumn(
                    words = words,
                    start = leftCount,
                    count = words.size - leftCount,
                    numberWidth = numberWidth,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // The fallback is a single full-width column, used when even one word is wider than
            // the two-column slot.
            SeedColumn(
                words = words,
                start = 0,
                count = words.size,
                numberWidth = numberWidth,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun SeedColumn(
    words: List<String>,
    start: Int,
    count: Int,
    numberWidth: Dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The caller must keep start + count within words.size; both SeedGrid branches do, since
        // the counts add up to the list size.
        for (index in start until start + count) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        RoundedCornerShape(8.dp),
                    )
                    .padding(horizontal = SEED_CELL_PADDING, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed-width, end-aligned numbers keep every word in the column starting at the
                // same x position, whether its index has one digit or two.
                Text(
                    modifier = Modifier.width(numberWidth),
                    text = (index + 1).toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
                Spacer(Modifier.width(SEED_NUMBER_GAP))
                Text(
                    text = words[index],
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
        }
    }
}

/** True while any display other than the default one is attached. */
internal fun readCastingNow(displayManager: DisplayManager): Boolean =
    displayManager.displays.any {
        // Only the default display is excluded, so an empty display array or a default display
        // alone yields false.
        it.displayId != Display.DEFAULT_DISPLAY
    }

/**
 * Observes the attached displays; any display other than the default one counts as an
 * active cast. The value is refreshed whenever a display is added, removed or changed.
 */
@Composable
private fun rememberCastingNow(): Boolean {
    val context = LocalContext.current
    val displayManager =
        remember(context) {
            context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        }

    // The first value is read synchronously, so the first frame already reflects any display that
    // is attached.
    val castingNow = remember(displayManager) { mutableStateOf(readCastingNow(displayManager)) }
    DisposableEffect(displayManager) {
        val listener =
            object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {
                    castingNow.value = readCastingNow(displayManager)
                }

                override fun onDisplayRemoved(displayId: Int) {
                    castingNow.value = readCastingNow(displayManager)
                }

                override fun onDisplayChanged(displayId: Int) {
                    castingNow.value = readCastingNow(displayManager)
                }
            }
        // A main-looper Handler delivers the callbacks on the main thread, where the state writes
        // happen.
        displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // Re-reading after registration catches any display change between the initial read and
        // the moment the listener became active.
        castingNow.value = readCastingNow(displayManager)
        onDispose { displayManager.unregisterDisplayListener(listener) }
    }
    // Reading the state's value here subscribes the caller, so each listener update recomposes
    // SeedRevealScreen.
    return castingNow.value
}

/**
 * The completion screen shown once the backup is confirmed.
 */
@Composable
fun BackupDoneScreen(onFinished: () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            text = stringResource(R.string.backup_done_title),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            modifier = Modifier.padding(horizontal = 24.dp),
            text = stringResource(R.string.backup_done_body),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // This screen only calls onFinished; it neither reads nor changes the model.
        TextButton(onClick = onFinished) {
            Text(stringResource(R.string.backup_done_continue))
        }
    }
}

/**
 * Each preview uses a fixed 393 by 852 dp canvas inside a bare MaterialTheme, with no model or
 * lifecycle wiring.
 */
@Preview(showBackground = true, widthDp = 393, heightDp = 852)
@Composable
private fun WarningsPreview() {
    MaterialTheme {
        WarningsContent(error = null, onShowWords = {})
    }
}

@Preview(showBackground = true, widthDp = 393, heightDp = 852)
@Composable
private fun RevealPreview() {
    MaterialTheme {
        // The preview-only test-vector words fill all 12 cells, exercising the two-column layout.
        RevealContent(
            words = PREVIEW_ONLY_TEST_VECTOR_WORDS,
            castRefusal = false,
            error = null,
            doneLabel = "Saved to Google Drive",
            onDone = {},
        )
    }
}

@Preview(showBackground = true, widthDp = 393, heightDp = 852)
@Composable
private fun CastRefusalPreview() {
    MaterialTheme {
        RevealContent(
            words = PREVIEW_ONLY_TEST_VECTOR_WORDS,
            castRefusal = true,
            error = null,
            doneLabel = "Saved to Google Drive",
            onDone = {},
        )
    }
}

@Preview(showBackground = true, widthDp = 393, heightDp = 852)
@Composable
private fun DonePreview() {
    MaterialTheme {
        BackupDoneScreen(onFinished = {})
    }
}
