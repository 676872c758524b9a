/*
 * Builds the chat surface in Compose: a header row of navigation buttons, a route strip for the
 * paired companion (or a setup button when none is paired), the transcript as a lazy list, and a
 * column of consent cards, status lines and the message box. Each visible piece reads a StateFlow
 * from TaiChatModel through collectAsStateWithLifecycle, so a new value recomposes the readers of
 * that value. Clicks go back into the model through the small click objects made by the helper
 * functions at the top and through the Ref objects on card buttons. The transcript and the column
 * share one weighted area measured by TranscriptOverInsetMeasurePolicy. TaiTurnRow draws a single
 * turn with its notes, a collapsible search trail and whichever actions its caller passes, and
 * HireCard is the shared consent card for the hire and dig-deeper offers.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.taiFramedRoute
import com.pelriren.wallet.ui.tai.ComposableSingletonsTaiScreens as Labels
import com.pelriren.wallet.ui.tai.wallet.WalletAnswerText
import com.pelriren.wallet.ui.tai.wallet.WalletCaptionRow
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletMomentCard
import com.pelriren.wallet.ui.tai.wallet.WalletNote
import com.pelriren.wallet.ui.tai.wallet.WalletRender
import kotlinx.coroutines.CoroutineScope

/** The click that digs deeper into [turn]. */
internal fun digDeeperAction(model: TaiChatModel, turn: TaiTurn): () -> Unit = DigDeeperClick(model, turn)

/** The click that sends [turn] for a check. */
internal fun disputeAction(model: TaiChatModel, turn: TaiTurn): () -> Unit = DisputeTapClick(model, turn)

/** The click that remembers [turn]. */
internal fun memoryActionOne(chatScope: CoroutineScope, memory: TaiMemoryModel, turn: TaiTurn): () -> Unit =
    RememberTurnClick(chatScope, memory, turn)

/** The click that deletes [turn]. */
internal fun memoryActionTwo(chatScope: CoroutineScope, memory: TaiMemoryModel, turn: TaiTurn): () -> Unit =
    DeleteTurnClick(chatScope, memory, turn)

/**
 * The chat: header doors, the trust strip and route menu, the transcript, then the open card
 * and the message box under it ([TranscriptOverInsetMeasurePolicy]).
 */
@Composable
fun TaiChatScreen(
    model: TaiChatModel,
    onBack: (() -> Unit)? = null,
    onOpenPairing: () -> Unit = {},
    onMemory: () -> Unit = {},
    onLedger: () -> Unit = {},
    onOpenRoutePick: () -> Unit = {},
    onOpenSetup: (() -> Unit)? = null,
    memory: TaiMemoryModel? = null,
    walletLane: WalletLaneModel? = null,
) {
    // One list for the whole pass: the lazy list's count, keys and rows all read this one.
    val turns = model.turns.collectAsStateWithLifecycle().value
    // Input and awaiting together gate the Send button further down: it is enabled only when the
    // text is not blank and no reply is awaited.
    val input by model.input.collectAsStateWithLifecycle()
    val awaiting by model.awaitingReply.collectAsStateWithLifecycle()
    val provisional by model.provisional.collectAsStateWithLifecycle()
    val link by model.link.collectAsStateWithLifecycle()
    val roadMark by model.roadMark.collectAsStateWithLifecycle()
    val preferred by model.preferredRoute.collectAsStateWithLifecycle()
    val pin by model.preferredMarketModel.collectAsStateWithLifecycle()
    val walletMoment by model.walletMomentOffered.collectAsStateWithLifecycle()
    val hekteMoment by model.hekteMomentOffered.collectAsStateWithLifecycle()
    val hekteBudget by model.hekteMomentBudgetSat.collectAsStateWithLifecycle()
    val digOffer by model.digDeeperOffer.collectAsStateWithLifecycle()
    val digStatus by model.digDeeperStatus.collectAsStateWithLifecycle()
    val digConfirming by model.digDeeperConfirming.collectAsStateWithLifecycle()
    val disputeOffer by model.disputeOffer.collectAsStateWithLifecycle()
    val disputeStatus by model.disputeStatus.collectAsStateWithLifecycle()
    val disputeConfirming by model.disputeConfirming.collectAsStateWithLifecycle()
    val tappable by model.disputeTappable.collectAsStateWithLifecycle()
    val refusal by model.transcriptRefusal.collectAsStateWithLifecycle()
    // Keyed on the model, onSurfaceEntered runs when the screen enters composition and again only
    // if a different model instance is passed; plain recompositions do not repeat it.
    LaunchedEffect(model) { model.onSurfaceEntered() }
    val chatScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on turns.size, so the scroll fires when a turn is added or removed, not when an
    // existing turn's contents change; going from 4 to 5 turns scrolls to index 4. The empty check
    // keeps the index from becoming -1. The provisional streaming item sits after the last turn
    // and is not the target.
    LaunchedEffect(turns.size) { if (turns.isNotEmpty()) listState.animateScrollToItem(turns.size - 1) }
    // The market's liveness lands after the status refresh; reading it here redraws the offers.
    val marketAlive by model.marketAlive.collectAsStateWithLifecycle()
    // Rebuilt on each composition with lambdas that read marketAlive and tappable, so a change in
    // either redraws the rows. Dig deeper is offered only when the market is alive and
    // model.canDigDeeper agrees, and a turn can be disputed only when its id is in tappable.
    val itemContent = TaiChatItemContent(turns, { marketAlive && model.canDigDeeper(it) }, { it.id in tappable }, model, memory, chatScope)
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) TextButton(onClick = onBack, content = Labels.chatBackLabel)
            Text("tai", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onLedger, content = Labels.ledgerLabel)
            TextButton(onClick = onOpenPairing, content = Labels.companionLabel)
            TextButton(onClick = onMemory, content = Labels.memoryLabel)
        }
        // Copying the delegated property into a local value lets the null check below smart-cast
        // it, which a property read through "by" does not allow.
        val paired = link
        if (paired != null) {
            Text(
                TaiRouteStrip.line(paired, roadMark?.verdictFor(paired)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The route menu button appears only when TaiPickLaw.pickingDeclared holds for this
            // companion; otherwise only the strip line is shown.
            if (TaiPickLaw.pickingDeclared(paired)) {
                TextButton(onClick = onOpenRoutePick) {
                    Text(TaiHekteRoute.menuTitle(paired, preferred, model.hektePickArmed(paired), pin))
                }
            }
        } else if (onOpenSetup != null) {
            // Shown only when nothing is paired and the caller passed onOpenSetup; with neither,
            // this area stays empty.
            TextButton(onClick = onOpenSetup) { Text(TaiTurnOnStrings.TITLE) }
        }
        refusal?.let { Text(it, color = noticeOrange, style = MaterialTheme.typography.bodySmall) }
        // Two content slots in order, the transcript first and the inset column second; the
        // measure policy decides how they split the space that weight(1f) gives this Layout.
        Layout(
            contents = listOf<@Composable () -> Unit>(
                {
                    LazyColumn(Modifier.fillMaxWidth(), state = listState) {
                        // Count, key and content type are all built over the same turns snapshot
                        // taken at the top, so they cannot disagree about the list's length within
                        // one pass.
                        items(
                            count = turns.size,
                            key = ItemKeyLookup({ (it as TaiTurn).id }, turns),
                            contentType = ItemContentTypeLookup(DefaultItemKey, turns),
                        ) { index -> itemContent(this, index) }
                        // The provisional partial reply is appended as one unkeyed item after the
                        // turns while it is non-null, rendered in streaming mode.
                        provisional?.let { partial ->
                            item { TaiMarkdownText(partial, Modifier.padding(vertical = 6.dp), streaming = true) }
                        }
                    }
                },
                {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (awaiting) LinearProgressIndicator(Modifier.fillMaxWidth())
                        if (walletMoment) {
                            // When no wallet lane is given, confirming falls back to false and
                            // denied to null, so the card still draws with live buttons.
                            val confirming = walletLane?.confirming?.collectAsStateWithLifecycle()?.value ?: false
                            val denied = walletLane?.deniedText?.collectAsStateWithLifecycle()?.value
                            WalletMomentCard(confirming, denied, WalletMomentEnableRef(model), WalletMomentNotNowRef(model))
                        }
                        // Copied locally for the same smart-cast reason; the hekte card needs both
                        // the offer flag and a known budget, and passes confirming as false, so
                        // its buttons are always enabled.
                        val hekte = hekteBudget
                        if (hekteMoment && hekte != null) {
                            HireCard(hekte, false, HekteMomentConfirmRef(model), HekteMomentNotNowRef(model))
                        }
                        digOffer?.let {
                            // The dig-deeper card reuses HireCard with the offer's budget, and its
                            // buttons are disabled while digConfirming is true.
                            HireCard(it.budgetSat, digConfirming, DigDeeperConfirmRef(model), DigDeeperNotNowRef(model))
                        }
                        digStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // The dispute card shows the deposit taken from offer.bondSats, and both
                        // of its buttons are disabled while disputeConfirming is true, so a second
                        // confirm cannot be tapped while the first is still pending.
                        disputeOffer?.let { offer ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(
                                        "Send this answer for a check? It holds a deposit of " +
                                            "${TaiHireCardStrings.groupedSats(offer.bondSats)} sats from your envelope.",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Button(
                                            onClick = DisputeTapConfirmRef(model),
                                            enabled = !disputeConfirming,
                                            content = Labels.sendForCheckLabel,
                                        )
                                        TextButton(
                                            onClick = DisputeTapNotNowRef(model),
                                            enabled = !disputeConfirming,
                                            content = Labels.disputeNotNowLabel,
                                        )
                                    }
                                }
                            }
                        }
                        disputeStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = input,
                                onValueChange = model::setInput,
                                modifier = Modifier.weight(1f),
                                placeholder = Labels.messagePrompt,
                            )
                            // Disabled while a reply is awaited, so only one send is in flight
                            // from this button at a time.
                            Button(
                                onClick = model::send,
                                enabled = input.isNotBlank() && !awaiting,
                                modifier = Modifier.padding(start = 8.dp),
                                content = Labels.sendLabel,
                            )
                        }
                    }
                },
            ),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            measurePolicy = TranscriptOverInsetMeasurePolicy,
        )
    }
}

/** The hire consent card: the budget sentence, then "Let tai hire" and "Not now". */
@Composable
private fun HireCard(budgetSat: Long, confirming: Boolean, onHire: () -> Unit, onNotNow: () -> Unit) {
    // Both buttons follow the same confirming flag, so the user cannot tap Hire twice or back out
    // while a hire is being confirmed.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(TaiHireCardStrings.sentence(budgetSat), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onHire, enabled = !confirming, content = Labels.hireLabel)
                TextButton(onClick = onNotNow, enabled = !confirming, content = Labels.hireNotNowLabel)
            }
        }
    }
}

/**
 * One transcript row: the words, the route badge and notes, the price note, the search trail
 * (open when [expanded]), and the actions that are given.
 */
@Composable
fun TaiTurnRow(
    turn: TaiTurn,
    expanded: Boolean = false,
    onDigDeeper: (() -> Unit)? = null,
    onDispute: (() -> Unit)? = null,
    onRemember: (() -> Unit)? = null,
    onForgetThat: (() -> Unit)? = null,
) {
    // Keyed on turn.id and expanded: when the row is reused for another turn, or the caller
    // changes expanded, open resets to expanded; between those changes, taps on the trail line
    // toggle it locally.
    var open by remember(turn.id, expanded) { mutableStateOf(expanded) }
    val note = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // User turns show their raw text in the primary colour; every other role goes through the
        // wallet render path with its notes and route badge.
        if (turn.role == TaiRole.USER) {
            Text(turn.text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary)
        } else {
            // When WalletRender gives no wallet rendering for this turn, the text falls back to
            // plain markdown.
            val rendered = WalletRender.renderedText(turn.wallet, turn.text, forGlass = true)
            if (rendered == null) TaiMarkdownText(turn.text) else WalletAnswerText(rendered)
            WalletNote.note(turn.wallet, turn.text)?.let { WalletCaptionRow(it) }
            turn.route?.let { Text(taiFramedRoute(it), style = MaterialTheme.typography.labelSmall, color = note) }
        }
        turn.pickNote?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = note) }
        turn.hireNote?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = note) }
        TaiPriceNote.forTurn(turn)?.let { Text(it.text, style = MaterialTheme.typography.labelSmall, color = note) }
        val trail = turn.search
        // With no collapsed line there is nothing to tap, so the expanded lines are hidden too,
        // even if open is true.
        TaiSearchCopy.collapsedLine(trail)?.let { line ->
            Text(line, Modifier.clickable { open = !open }, style = MaterialTheme.typography.labelSmall, color = note)
            // The trail null check is still needed here because collapsedLine receives the
            // nullable trail and the expanded lines need a non-null one.
            if (open && trail != null) {
                TaiSearchCopy.expandedLines(trail, turn.webSearches).forEach {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = note)
                }
            }
        }
        // The action row is drawn only when at least one action is given, so rows without actions
        // get no empty row.
        if (onDigDeeper != null || onDispute != null || onRemember != null || onForgetThat != null) {
            Row {
                onDigDeeper?.let { TextButton(onClick = it, content = Labels.digDeeperLabel) }
                onDispute?.let { TextButton(onClick = it, content = Labels.disputeLabel) }
                onRemember?.let { TextButton(onClick = it, content = Labels.rememberLabel) }
                onForgetThat?.let { TextButton(onClick = it, content = Labels.turnDeleteLabel) }
            }
        }
    }
}
