/*
 * Draws the wallet's three Compose flows for money found under keys. The first is the read-only
 * scan shown after restoring recovery words. The second is the confirmation and result of a sweep.
 * The third is a guest import that reads a pasted key, scans it and offers a sweep. Each flow has
 * a stateful entry that collects a model's StateFlows with the lifecycle and calls a stateless
 * overload with a plain UI state and the model's actions as function references. The stateless
 * overloads switch on a sealed phase type, so each phase draws its own branch. The entries that
 * start work do it from a LaunchedEffect keyed on the model, and the same model method is also
 * wired to "try again" so the user can start it again.
 */
package com.pelriren.wallet.ui.seedwelcome

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.charWrappable
import com.pelriren.money.midTruncated
import com.pelriren.money.satsFormatted
import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import java.util.Locale

/**
 * Color for cautions: scan failures and timeouts, the passphrase caveat, sweep refusals,
 * locked-coin notes and the network-mismatch warning all use it.
 */
private val CalmAmber = Color(0xFFE8710A)

/**
 * Color for reassurance: "Your wallet is restored", the note on the path the wallet already uses,
 * and "sweep sent".
 */
private val SettledGreen = Color(0xFF1E8E3E)

/** The single screen bound to a [SeedWelcomeModel] — starts the scan on entry. */
@Composable
fun SeedWelcomeScreen(model: SeedWelcomeModel, onSweep: () -> Unit) {
    // Keyed on the model, the effect runs once when this model instance enters composition and is
    // not relaunched by recomposition; only a different model instance starts it again.
    LaunchedEffect(model) { model.startScanOnEntry() }
    // Each flow is collected with collectAsStateWithLifecycle, which by default collects only
    // while the lifecycle is at least STARTED, so a backgrounded screen stops pulling updates.
    val phase by model.phase.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    val paths by model.paths.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val quote by model.freshQuote.collectAsStateWithLifecycle()
    // uiState() takes no arguments and reads the model itself, so the collected values serve only
    // as remember keys: when any of the five changes, the state is rebuilt. If a key were dropped,
    // a change in that flow would leave the derived state stale.
    val state = remember(model, phase, session, paths, history, quote) { model.uiState() }
    // The named state argument selects the stateless overload, so this call does not recurse. "Try
    // again" is wired to startScan, not startScanOnEntry, so a retry always starts a fresh scan.
    SeedWelcomeScreen(
        state = state,
        onRetry = model::startScan,
        onFinish = model::finish,
        onSweep = onSweep,
    )
}

/**
 * The seed welcome shown after a restore: the read-only look at where these
 * words held money, and an offer to sweep it into this wallet.
 */
@Composable
fun SeedWelcomeScreen(
    state: SeedWelcomeUiState,
    onRetry: () -> Unit = {},
    onFinish: () -> Unit = {},
    onSweep: () -> Unit = {},
    locale: Locale = Locale.getDefault(),
) {
    // The content scrolls because the Done branch can hold many path cards, a history list and
    // several notes. The 32dp bottom padding keeps the last note clear of the screen edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Binding the phase to a local val lets the Failed and TimedOut branches read phase.why
        // and phase.foundFamilies through smart casts.
        when (val phase = state.phase) {
            is SeedWelcomePhase.Scanning -> {
                // Pushes the spinner and title down from the top, because in this phase they are
                // the only content.
                Spacer(Modifier.height(56.dp))
                CircularProgressIndicator()
                Text("Checking your words' history", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                Footnote(
                    "Looking where every wallet keeps money — the four standard layouts other wallets use. Read-only: nothing moves without you.",
                    Modifier.padding(horizontal = 32.dp),
                )
                // A visible escape, even mid-scan.
                TextButton(onClick = onFinish) { Text("Not now") }
            }
            is SeedWelcomePhase.Failed -> {
                Spacer(Modifier.height(36.dp))
                // The phase is Failed, but the headline still confirms the restore. Only the
                // look-around scan failed, so the wallet itself is shown as settled.
                Text("Your wallet is restored", color = SettledGreen)
                Footnote(
                    "Only the look-around couldn't finish — the read-only scan that checks where other wallets kept these words' money. Your wallet itself is fine.",
                    Modifier.padding(horizontal = 16.dp),
                )
                // The phase's own reason text is shown verbatim under the reassurance, in the
                // caution color.
                Text(phase.why, color = CalmAmber, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
                Button(onClick = onRetry) { Text("Try again") }
                TextButton(onClick = onFinish) { Text("Continue to my wallet") }
            }
            is SeedWelcomePhase.TimedOut -> {
                Spacer(Modifier.height(36.dp))
                Text("Your wallet is restored", color = SettledGreen)
                Footnote(
                    "The look-around ran out of time — the read-only scan that checks where other wallets kept these words' money. Your wallet itself is fine.",
                    Modifier.padding(horizontal = 16.dp),
                )
                // The timeout sentence is built from the families found before time ran out,
                // together with the fixed value 90L passed straight into seedScanTimedOutSentence.
                Text(seedScanTimedOutSentence(phase.foundFamilies, 90L), color = CalmAmber, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
                // Failure and timeout offer the same pair of actions: retry the scan, or leave
                // through onFinish with the restore kept.
                Button(onClick = onRetry) { Text("Try again") }
                TextButton(onClick = onFinish) { Text("Continue to my wallet") }
            }
            is SeedWelcomePhase.Done -> {
                // A zero-height spacer still counts as a child of the spacedBy column, so it adds
                // one 24dp gap above the title. The Done content therefore starts 24dp below the
                // top instead of flush with it.
                Spacer(Modifier.height(0.dp))
                Text(
                    if (state.anythingFound) "Your words have a past" else "A quiet history",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                // anythingFound picks the headline above and this footnote. When nothing is found,
                // the passphrase caveat is added, because a missed passphrase restores a
                // different, empty wallet.
                if (state.anythingFound) {
                    Footnote("Here's everything the chain holds for these words, path by path.", Modifier.padding(horizontal = 16.dp))
                } else {
                    // The reassurance comes with the passphrase caveat beside it.
                    Footnote(
                        "The chain has never seen these words outside this wallet — no money waits on other paths.",
                        Modifier.padding(horizontal = 16.dp),
                    )
                    Text(
                        "If these words came with a passphrase (\"25th word\") and you didn't type it, the wallet you restored is a different one — restart the restore with the passphrase to reach the original.",
                        color = CalmAmber,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // The path list is drawn even when nothing was found, so every path shows its own
                // "nothing on this path" row.
                SeedPathsList(state.paths, locale)
                // The history card is skipped entirely for an empty list rather than drawn with
                // only its header.
                if (state.history.isNotEmpty()) SeedHistoryList(state.history, locale)
                // The sweep section needs both a positive shownSweepableSats and a session. If
                // either is missing, only the locked-coins footnote in the else branch can appear.
                if (state.shownSweepableSats > 0 && state.session != null) {
                    // canOfferSweep decides whether the button is drawn. sweepOfferRefusal runs
                    // separately on the same quote and supplies the reason text, so a refusal can
                    // appear with or without the button.
                    if (canOfferSweep(state.shownSweepableSats, state.freshQuote)) {
                        Button(
                            onClick = onSweep,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                        ) { Text("Bring ${satsFormatted(state.shownSweepableSats, locale)} sats into this wallet", Modifier.padding(vertical = 8.dp)) }
                        // Sits directly under the sweep button, so it is drawn only when the sweep
                        // is offered.
                        Caption("One transaction, signed on this phone. The mining fee shows before you confirm.")
                    }
                    // The reason a sweep isn't offered, if there is one.
                    sweepOfferRefusal(state.freshQuote)?.let {
                        Text(
                            it,
                            color = CalmAmber,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                    // Drawn inside the sweep section, this note says "Another" because it follows
                    // a sweepable amount. The else branch below uses different wording for locked
                    // coins alone.
                    if (state.shownLockedSats > 0) {
                        Caption(
                            "Another ${satsFormatted(state.shownLockedSats, locale)} sats are freshly mined and still locked — the network frees mined coins after 100 blocks; sweep again later for those.",
                            Modifier.padding(horizontal = 24.dp),
                        )
                    }
                } else if (state.shownLockedSats > 0) {
                    // No sweep here, but the locked part is still explained.
                    Footnote(
                        "The ${satsFormatted(state.shownLockedSats, locale)} sats on these words are freshly mined and still locked — the network frees mined coins after 100 blocks. Come back and sweep once they unlock.",
                        Modifier.padding(horizontal = 24.dp),
                    )
                }
                // Both labels call onFinish. "Not now" appears while sweepable sats are on offer
                // and "Continue" otherwise, so leaving reads as declining only when there was
                // something to decline.
                TextButton(onClick = onFinish) { Text(if (state.shownSweepableSats > 0) "Not now" else "Continue") }
                // Rendered in this branch only.
                SeedHonestyFootnotes()
            }
        }
    }
}

/** Lists each seed path with its balance — or "nothing on this path" for one without
 *  transactions — plus its activity and a sample address with a copy button. */
@Composable
fun SeedPathsList(
    paths: List<SeedPath>,
    locale: Locale = Locale.getDefault(),
) {
    // One card per path, stacked with 10dp gaps inside the screen's horizontal margin.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Paths are drawn in the order given, with no sorting here. An empty list draws an empty
        // column.
        for (path in paths) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(10.dp),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The path's kind label from seedPathKind is bold only when the path has
                        // transactions, so used paths stand out at a glance.
                        Text(
                            text = seedPathKind(path),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = if (path.txCount > 0) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                        // The weighted spacer takes all free width, pushing the amount or the
                        // "nothing" note to the row's end.
                        Spacer(Modifier.weight(1f))
                        // The transaction count decides this, not the balance. A path with
                        // transactions whose coins were all spent still shows its formatted
                        // balance of zero sats, not "nothing on this path".
                        if (path.txCount > 0) {
                            Text(
                                text = satsFormatted(path.balanceSats, locale) + " sats",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            )
                        } else {
                            Text(
                                text = "nothing on this path",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // The activity line and the own-path note appear only for used paths. An
                    // unused path shows just its title row and sample address.
                    if (path.txCount > 0) {
                        Text(
                            text = "${path.txCount} transactions · ${path.addressesUsed} addresses used",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // own marks the layout this wallet derives itself. Money there needs no
                        // sweep, because it appears once the wallet syncs.
                        if (path.own) {
                            Text(
                                text = "This is the path Quillet itself uses — these sats are already yours here; they appear with the first sync.",
                                style = MaterialTheme.typography.labelSmall,
                                color = SettledGreen,
                            )
                        }
                    }
                    // Shown mid-truncated; the full address is what gets copied.
                    CopyableFingerprint(midTruncated(path.sampleAddress), path.sampleAddress)
                }
            }
        }
    }
}

/**
 * Shows the seed's history as one card with a header and one row per item: the time text on the
 * left and the signed amount on the right. The order is the list's own, and nothing is sorted
 * here. Positive or zero deltas get the stronger onSurface color, and negative ones the muted
 * variant. A delta of 0 is therefore styled like money coming in.
 */
@Composable
fun SeedHistoryList(
    history: List<SeedHistoryItem>,
    locale: Locale = Locale.getDefault(),
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("History, in the chain's own order",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each row relies on seedHistoryWhen and seedHistoryDelta for its text. This function
            // adds only layout and the color chosen from the sign of deltaSats.
            for (h in history) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(seedHistoryWhen(h, locale), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    Text(seedHistoryDelta(h, locale),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        color = if (h.deltaSats >= 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * The two honesty notes on the seed screen.
 */
@Composable
fun SeedHonestyFootnotes() {
    // Start-aligned, unlike the centered screens that host it, so the two longer notes read as a
    // left-aligned block.
    Column(
        Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The first note: recovery words reach only on-chain funds, so a lightning balance held by
        // the old wallet's server has to be closed out from that wallet.
        Caption(
            "Words carry on-chain money only. If the old wallet held a " +
                "lightning balance (Phoenix and friends), it stays with " +
                "that wallet's server — close out from the old wallet first.",
        )
        // The second note covers a wallet that has no recovery words at all. Its balance has to be
        // sent to this wallet's address, because nothing can be imported here.
        Caption(
            "Muun has no recovery words (it uses a recovery code and " +
                "emergency kit) — send your Muun balance to your pelriren " +
                "address instead.",
        )
    }
}

/**
 * Binds the [SweepConfirmModel] to the screen. Calls [SweepConfirmModel.start]
 * when the model first enters composition.
 */
@Composable
fun SweepConfirmScreen(
    model: SweepConfirmModel,
    onDone: () -> Unit,
) {
    // start fetches the quote and other figures this screen shows. Keyed on the model, it runs
    // once per model instance here, and again through onTryAgain.
    LaunchedEffect(model) { model.start() }
    // The five collected values are assembled straight into SweepConfirmUiState on each
    // recomposition. Nothing is derived from them, so no remember is needed.
    val phase by model.phase.collectAsStateWithLifecycle()
    val quote by model.quote.collectAsStateWithLifecycle()
    val destination by model.destination.collectAsStateWithLifecycle()
    val satPerVb by model.satPerVb.collectAsStateWithLifecycle()
    val requotedAfterRefusal by model.requotedAfterRefusal.collectAsStateWithLifecycle()
    // start is also passed as onTryAgain, so it can run again after the initial effect.
    SweepConfirmScreen(
        state = SweepConfirmUiState(
            phase = phase,
            quote = quote,
            destination = destination,
            satPerVb = satPerVb,
            requotedAfterRefusal = requotedAfterRefusal,
        ),
        onConfirm = model::confirm,
        onTryAgain = model::start,
        onDone = onDone,
    )
}

/**
 * Shows the sweep confirmation, one branch per SweepConfirmPhase: a spinner while quoting, the
 * figures and a confirm button while reviewing, a spinner while sweeping, the txid when swept, and
 * the reason when failed. The header and the trailing spacer footnote are drawn in every phase.
 */
@Composable
fun SweepConfirmScreen(
    state: SweepConfirmUiState,
    onConfirm: () -> Unit = {},
    onTryAgain: () -> Unit = {},
    onDone: () -> Unit = {},
    locale: Locale = Locale.getDefault(),
) {
    // Back is swallowed while the sweep is being signed and broadcast.
    BackHandler(enabled = state.phase is SweepConfirmPhase.Sweeping) {}
    // Scrolls so the amount, fee lines, full destination and notes stay reachable on small
    // screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This label stays above every phase, so the screen keeps its title through quoting,
        // sweeping and the result.
        Text(
            "CONFIRM SWEEP",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
        )
        // Binding the phase lets the Swept and Failed branches read txid and reason through smart
        // casts.
        when (val phase = state.phase) {
            is SweepConfirmPhase.Quoting -> {
                CircularProgressIndicator()
                Footnote("sizing the sweep\u2026")
            }
            is SweepConfirmPhase.Reviewing -> {
                // Copying the quote into a local val lets the null check below smart-cast it to a
                // non-null quote for the whole figures block.
                val quote = state.quote
                // A non-null hint means the sweep is blocked. With a quote it disables the confirm
                // button and is shown above it. Without a quote it replaces the fallback message.
                val blockedHint = sweepConfirmBlockedHint(quote)
                // The banner sits above the fresh figures and tells the user that a refused
                // confirmation signed nothing and that these numbers replaced the earlier ones.
                if (state.requotedAfterRefusal) {
                    Text(
                        "the chain moved while you were reviewing \u2014 nothing was signed, and these are fresh figures",
                        modifier = Modifier.padding(horizontal = 24.dp),
                        color = CalmAmber,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (quote != null) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The amount arriving leads in the largest type. The amount moved, the
                        // coin count and the fee follow in smaller lines.
                        Text(
                            "${satsFormatted(quote.receivesSats, locale)} sats",
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Text(
                            "arrives in this wallet",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Footnote("moving ${satsFormatted(quote.totalSats, locale)} sats from ${quote.utxoCount} coins")
                        Text(
                            "mining fee ${satsFormatted(quote.feeSats, locale)} sats \u00b7 ${state.satPerVb} sat/vB",
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                        )
                        // The locked-coins note is gated on immatureCount but reports
                        // immatureSats, so it appears whenever at least one immature coin is in
                        // the quote.
                        if (quote.immatureCount > 0) {
                            Footnote(
                                "${satsFormatted(quote.immatureSats, locale)} sats are freshly mined and still locked \u2014 the network frees mined coins after 100 blocks; sweep again later for those.",
                                modifier = Modifier.padding(horizontal = 24.dp),
                            )
                        }
                        Caption("to your pelriren address")
                        // The full destination is shown wrappable so nothing is cut off, and a tap
                        // copies the exact address.
                        CopyableCodeBlock(
                            state.destination,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                    if (blockedHint != null) {
                        Footnote(
                            blockedHint,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                    // The button is drawn even when blocked, only disabled, so the user sees what
                    // is held back next to the hint that explains it.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.dp),
                        enabled = blockedHint == null,
                    ) {
                        Text("confirm sweep")
                    }
                    // Placed under the confirm button as the last line of the review.
                    Caption("Signed on this phone with the keys you pasted \u2014 they never leave it.")
                } else {
                    // With no quote there is nothing to confirm. The blocking hint is shown if
                    // there is one, otherwise a generic line, and "try again" calls start for a
                    // fresh quote.
                    Footnote(
                        blockedHint ?: "the sweep's figures aren't here to confirm \u2014 try again for a fresh quote",
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                    TextButton(onClick = onTryAgain) {
                        Text("try again")
                    }
                }
            }
            is SweepConfirmPhase.Sweeping -> {
                // The BackHandler above is enabled in this phase only, so back presses are ignored
                // until signing and broadcasting finish.
                CircularProgressIndicator()
                Footnote("signing and broadcasting\u2026")
            }
            is SweepConfirmPhase.Swept -> {
                Text(
                    "sweep sent",
                    color = SettledGreen,
                    fontWeight = FontWeight.Medium,
                )
                Footnote(
                    "It appears in your activity as a receive once the network confirms \u2014 minutes to hours, like any on-chain payment.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // The txid is shown mid-truncated to fit, and a tap copies the whole txid.
                CopyableFingerprint(midTruncated(phase.txid), phase.txid)
                // Leaving goes to the caller's onDone, not back into the model.
                Button(onClick = onDone) {
                    Text("done")
                }
            }
            is SweepConfirmPhase.Failed -> {
                Text(
                    "the sweep didn't go through",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    phase.reason,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                Footnote("Nothing moved \u2014 the coins sit exactly where they were.")
                // Retrying calls start again, which fetches new figures rather than resending the
                // failed attempt.
                TextButton(onClick = onTryAgain) {
                    Text("try again")
                }
            }
        }
        // A footnote holding a single space adds one more spacedBy child: a 28dp gap plus one
        // small text line of blank space below the last content in every phase.
        Footnote(" ")
    }
}

/**
 * Guest import entry: collects the import model's state and hands it, together with the model's actions and
 * [onSweep], to the stateless [GuestImportScreen].
 */
@Composable
fun GuestImportScreen(model: GuestImportModel, onSweep: () -> Unit) {
    // Eleven flows are collected with the lifecycle. All of them are the keys of the remember
    // below, and none is passed on directly.
    val phase by model.phase.collectAsStateWithLifecycle()
    val input by model.input.collectAsStateWithLifecycle()
    val readings by model.readings.collectAsStateWithLifecycle()
    val chosen by model.chosen.collectAsStateWithLifecycle()
    val readInFlight by model.readInFlight.collectAsStateWithLifecycle()
    val passphrase by model.passphrase.collectAsStateWithLifecycle()
    val hasPassphrase by model.hasPassphrase.collectAsStateWithLifecycle()
    val session by model.session.collectAsStateWithLifecycle()
    val paths by model.paths.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val freshQuote by model.freshQuote.collectAsStateWithLifecycle()
    // Keyed on every collected input so `uiState` recomputes when any of them changes.
    val uiState = remember(model, phase, input, readings, chosen, readInFlight, passphrase, hasPassphrase, session, paths, history, freshQuote) { model.uiState() }
    // The named `state` argument selects the stateless overload below, not this one, so the call
    // does not recurse.
    GuestImportScreen(
        state = uiState,
        onInputChanged = model::setInput,
        onChoose = model::choose,
        onPassphraseChanged = model::setPassphrase,
        onRevealPassphrase = model::revealPassphraseField,
        onScan = model::startScan,
        onBack = model::backToReading,
        onScanAnother = model::scanAnother,
        onSweep = onSweep,
    )
}

/** The framing callout pinned above the reused entry + scan chrome. */
@Composable
private fun GuestCallout() {
    // The minimum height keeps the callout at least 96dp tall even for short text; longer text
    // lets it grow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The callout's headline in the primary color, followed by a muted explanation of claiming
        // coins without creating a wallet.
        Text("USE ANYONE'S SEED.", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Text(
            "Claim coins from anyone's account without creating a wallet. " +
                "Enter a seed — we'll sweep it to a brand-space account you control. No help needed.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The guest-import screen, by phase:
 *  Reading → Scanning → Done (with sweep offer), or Failed.
 *
 *  @param state     resolved GuestImportUiState
 *  @param onInputChanged  called as the user types
 *  @param onChoose  called when the user picks one reading (for ambiguous input)
 *  @param onPassphraseChanged  called as the user types the BIP-39 passphrase
 *  @param onRevealPassphrase   called when "add a passphrase" is tapped (reveals the field)
 *  @param onScan    called when the user taps "Look for my money"
 *  @param onBack    called from the failed scan's button
 *  @param onScanAnother called from Done's "Look again"
 *  @param onSweep   called when the user taps the sweep button
 */
@Composable
public fun GuestImportScreen(
    state: GuestImportUiState,
    onInputChanged: (String) -> Unit = {},
    onChoose: (com.pelriren.wallet.engine.SeedReading) -> Unit = {},
    onPassphraseChanged: (String) -> Unit = {},
    onRevealPassphrase: () -> Unit = {},
    onScan: () -> Unit = {},
    onBack: () -> Unit = {},
    onScanAnother: () -> Unit = {},
    onSweep: () -> Unit = {},
    locale: java.util.Locale = java.util.Locale.getDefault(),
) {
    // Scrolls so the reading list, passphrase field, warnings and scan results stay reachable as
    // they stack up.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The phase chooses the branch: Reading collects and interprets the input, Scanning waits,
        // Failed explains and offers Back, and Done shows results and the sweep offer.
        when (state.phase) {
            is GuestImportPhase.Reading -> {
                Footnote(
                    "Paste any key another wallet gave you — recovery words, an " +
                        "extended key (xprv), a single key (WIF), or raw hex. pelriren " +
                        "reads it, tells you its reading, and only then looks.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // The field is controlled: its value comes from state.input and each keystroke
                // goes to onInputChanged. If the model did not write the text back into its input
                // flow, typing would appear to do nothing.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onInputChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    placeholder = { Text("recovery words, xprv, zprv, WIF, address, or hex") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password, // password keyboard — this is a key
                    ),
                    minLines = 3,
                )
                // Read-back: each way pelriren can mean this, with its own honest name.
                if (state.readings.isNotEmpty()) {
                    // The readings card and everything after it in this block, including the
                    // passphrase option, the network warning and the scan button, appear only once
                    // at least one reading exists.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // With two readings the header reads "This reads 2 ways — pick the one
                            // you mean:". With one reading it reads "… reads this as:".
                            Text(
                                text = when {
                                    state.readings.size > 1 ->
                                        "This reads ${state.readings.size} ways — pick the one you mean:"
                                    else -> "pelriren reads this as:"
                                },
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                            // Selection is matched by tag, not by object identity, so any reading
                            // whose tag equals the chosen reading's tag shows as selected.
                            for (r in state.readings) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        // One tap to choose — including the row's own name.
                                        .clickable { onChoose(r) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The radio button and the whole row both call onChoose with
                                    // the same reading, so a tap anywhere on the row selects it.
                                    RadioButton(
                                        selected = state.chosen?.tag == r.tag,
                                        onClick = { onChoose(r) },
                                    )
                                    // The row's label comes from seedReadingDescription for that
                                    // reading.
                                    Text(
                                        text = seedReadingDescription(r),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    // Passphrase (BIP-39 "25th word") for the word readings. It is
                    // NOT part of the words; a forgotten one means a full-looking
                    // EMPTY wallet — so the field is offered up-front, not discovered
                    // after a scan comes back empty. Offered only while a
                    // words-reading is chosen.
                    if (state.chosen?.tag == "words" || state.chosen?.tag == "hex-entropy") {
                        // Until hasPassphrase is true, a button calling onRevealPassphrase stands
                        // in for the field. Once it is true, the secret field is shown instead.
                        if (state.hasPassphrase) {
                            // The field is single-line and uses a password keyboard. Its value
                            // comes from state.passphrase and each edit goes to
                            // onPassphraseChanged.
                            OutlinedTextField(
                                value = state.passphrase,
                                onValueChange = onPassphraseChanged,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),
                                placeholder = { Text("25th word / passphrase (blank if none)") },
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Password, // it's a secret too
                                ),
                                singleLine = true,
                            )
                        } else {
                            // Tapping only asks the model to reveal the field. It does not set a
                            // passphrase.
                            TextButton(onClick = onRevealPassphrase) {
                                Text("Words came with a passphrase (‘25th word’)? Add it")
                            }
                        }
                    }
                    // Mainnet hedge: a key that names MAINNET on a build looking at
                    // another network, so its balance won't show here. Guard is
                    // exact-match against the build's named network.
                    if (state.chosen?.mainnet == true && state.network != "mainnet") {
                        // The warning names the build's network from state.network, so on a build
                        // whose network string is not "mainnet", a mainnet key is flagged before
                        // any scan runs.
                        Text(
                            text = "This key names MAINNET — this build looks at ${state.network}, " +
                                "so a mainnet balance won't show here.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = CalmAmber,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Enabled only once a reading is chosen. With several readings the user has to
                    // pick one before the scan can start.
                    Button(
                        onClick = onScan,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp),
                        enabled = state.chosen != null,
                    ) {
                        Text("Look for my money")
                    }
                } else if (!state.readInFlight && state.input.isNotBlank()) {
                    // Shown only when no reading exists, no read is in flight and the input is not
                    // blank. An input that finishes reading with no readings gets this line, while
                    // blank input or input still being read gets nothing, so the message does not
                    // flash during a read.
                    Footnote(
                        "That doesn't read as recovery words, an extended key (xprv), " +
                            "a WIF key, or raw hex.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // The hardware-wallet caution is always drawn in the Reading phase, whether or not
                // anything has been typed.
                Caption(
                    "Hardware-wallet keys were made to stay off phones — paste them " +
                        "here only if you're moving in. To keep using the hardware " +
                        "wallet, send to your pelriren address instead.",
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            }

            is GuestImportPhase.Scanning -> {
                // Pushes the spinner and its text down from the top, because in this phase they
                // are the only content.
                Spacer(Modifier.height(36.dp))
                CircularProgressIndicator()
                Text(
                    text = "Looking where every wallet keeps money…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Tells the user that the scan covers all four standard layouts and is read-only.
                Footnote("All four standard layouts, read-only — nothing moves without you.")
            }

            is GuestImportPhase.Failed -> {
                // The failure headline and reason use the error color, unlike the seed welcome's
                // failure, which leads with reassurance.
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "the scan couldn't finish",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = state.phase.why,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Back calls backToReading, returning the user to the input rather than retrying
                // the same scan.
                OutlinedButton(onClick = onBack) { Text("Back") }
            }

            is GuestImportPhase.Done -> {
                // When anythingFound is true the result gets a short headline. When it is false
                // the chain's own answer is given, naming the network that was searched.
                if (state.anythingFound) {
                    Text(
                        text = "Found it",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                } else {
                    // The honest-zero: never "empty wallet" / "zero balance" —
                    // only what the chain says.
                    Text(
                        text = "The chain has never seen this key on ${state.network}.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A forgotten BIP-39 passphrase ("25th word") is a likely cause
                    // of an empty scan; said only where it can be the cause (a
                    // words reading).
                    if (state.chosen?.tag == "words" || state.chosen?.tag == "hex-entropy") {
                        // The hint uses the same tag test as the passphrase field, so it appears
                        // only for the word and hex-entropy readings, where a missed passphrase
                        // can explain an empty scan.
                        Text(
                            text = "If these words came with a passphrase (\"25th word\"), " +
                                "go back and add it — without it the scan finds an empty stranger.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = CalmAmber,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Per-path receipts.
                SeedPathsList(paths = state.paths, locale = locale)

                // Activity per path.
                if (state.history.isNotEmpty()) {
                    // As on the seed welcome, the history card is omitted when there is nothing to
                    // list.
                    SeedHistoryList(history = state.history, locale = locale)
                }

                // Sweep offer.
                if (state.shownSweepableSats > 0L) {
                    // The sweep button needs a positive sweepable amount, canSweep and a session
                    // together. If any of the three is missing, the button is not drawn.
                    if (state.canSweep && state.session != null) {
                        // The label carries the amount the user sees offered, formatted for the
                        // locale, and the tap goes to the caller's onSweep.
                        Button(
                            onClick = onSweep,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp),
                        ) {
                            Text(
                                text = "Sweep ${satsFormatted(state.shownSweepableSats, locale)} " +
                                    "sats into this wallet",
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                        // Tells the user that the guest key does not become this wallet: its money
                        // moves in and the key stays behind.
                        Caption(
                            "A guest key never becomes this wallet — only recovery words " +
                                "can. Its money moves in; the key stays behind.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                        // This note says "Another" because it is drawn only under a sweep offer.
                        // Locked coins alone get the wording in the branch below.
                        if (state.shownLockedSats > 0L) {
                            Caption(
                                "Another ${satsFormatted(state.shownLockedSats, locale)} sats are " +
                                    "freshly mined and still locked — the network frees mined " +
                                    "coins after 100 blocks; sweep again later for those.",
                                modifier = Modifier.padding(horizontal = 24.dp),
                            )
                        }
                    } else {
                        // Sweepable money found, but there is no wallet to sweep into yet.
                        if (!state.canSweep) {
                            // Drawn when canSweep is false. It names the sweepable amount and
                            // directs the user to create a wallet from recovery words first, then
                            // sweep from Settings.
                            Footnote(
                                "Only recovery words can become a pelriren wallet. Create " +
                                    "your wallet first — then sweep these " +
                                    "${satsFormatted(state.shownSweepableSats, locale)} sats in from " +
                                    "Settings → Sweep in from another wallet.",
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                    }
                } else if (state.shownLockedSats > 0L) {
                    // Nothing is spendable yet, but money is found and locked —
                    // say so, with a concrete next action.
                    Footnote(
                        "The ${satsFormatted(state.shownLockedSats, locale)} sats on this " +
                            "key are freshly mined and still locked — the network frees " +
                            "mined coins after 100 blocks. Come back and sweep once they " +
                            "unlock.",
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                }

                // Bookend: scan-another affordance.
                TextButton(onClick = onScanAnother) {
                    // scanAnother is the only exit drawn in Done, and it leads into scanning a
                    // different key.
                    Text("Look again")
                }

                // The same two honesty notes as the seed welcome close the results.
                SeedHonestyFootnotes()
            }
        }
    }
}

/** Shared footnote — small, muted, centred. */
@Composable
private fun Footnote(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Footnote and Caption differ only in style: Footnote uses bodySmall for explanatory lines and
    // Caption the smaller labelSmall. Both are centered and muted.
    Text(
        text = text,
        modifier = modifier,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The smallest centered, muted text, used for side notes under buttons and amounts. Its styling
 * matches Footnote except for labelSmall.
 */
@Composable
private fun Caption(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Shows display in monospace and copies full on a tap. Callers pass the mid-truncated text as
 * display and the whole value as full, so what is copied can be longer than what is seen.
 */
@Composable
private fun CopyableFingerprint(
    display: String,
    full: String,
) {
    // The clipboard is read from the composition local, so this only works inside a composition
    // that provides it.
    val cm = LocalClipboardManager.current
    // The small label style serves as the base. Only the font family and text direction are
    // overridden below.
    val typo = MaterialTheme.typography.labelSmall
    // A tap copies the full value, never the shown display text.
    Text(
        text = display,
        modifier = Modifier.clickable { cm.setText(AnnotatedString(full)) }.padding(vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        // One direction for the digits whatever language the app is in.
        style =
            typo.copy(
                fontFamily = FontFamily.Monospace,
                textDirection = TextDirection.Ltr,
            ),
    )
}

// Shows the code made wrappable by [charWrappable]; a tap copies the original code.
@Composable
private fun CopyableCodeBlock(
    code: String,
    modifier: Modifier = Modifier,
) {
    // The clipboard comes from the composition local, as in CopyableFingerprint.
    val cm = LocalClipboardManager.current
    // The display text passes through charWrappable so a long code can break across lines, while
    // the click copies the untouched code, so the copied text never contains what charWrappable
    // added.
    Text(
        text = charWrappable(code),
        modifier =
            modifier
                .fillMaxWidth()
                .clickable { cm.setText(AnnotatedString(code)) }
                .padding(vertical = 4.dp),
        textAlign = TextAlign.Center,
        // Renders left-to-right whatever language the app is in.
        style =
            MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                textDirection = TextDirection.Ltr,
            ),
    )
}
