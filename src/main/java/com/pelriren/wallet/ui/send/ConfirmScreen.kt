/*
 * Renders the review-and-confirm step of a send to a lightning invoice, an offer or an on-chain
 * address. The stateful ConfirmScreen starts the model, collects its flows with lifecycle
 * awareness and packs them into a ConfirmUiState snapshot that the stateless ConfirmScreen draws;
 * ConfirmModel.uiState builds the same snapshot from current flow values outside composition. The
 * stateless screen shows a kicker, then ReviewHead's amount and destination facts, then an action
 * slot chosen by ConfirmPhase: editable controls while reviewing, a spinner while sending, or an
 * outcome with a Done or Try again button. User edits travel back only through the callbacks, so
 * the screen holds no send state of its own beyond keyboard tracking.
 */
package com.pelriren.wallet.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.satsFormatted
import com.pelriren.money.sanitizedNote
import com.pelriren.wallet.R
import com.pelriren.wallet.engine.AmountlessSentence
import com.pelriren.wallet.ui.CopiedGreen
import com.pelriren.wallet.ui.rememberCopyFlash
import com.pelriren.wallet.ui.receive.copyableId
import kotlinx.coroutines.delay

/** How long after the keyboard hides before focus is cleared. */
const val IME_BLUR_SETTLE_MILLIS = 300L

/**
 * Shared by the Succeeded and Broadcast outcome lines, so both success states use the same color.
 */
private val SentGreen = Color(0xFF1E8E3E)

/**
 * Review-and-confirm screen: the amount, the destination and the note are
 * shown before the send, then the outcome takes the place of the controls.
 */
@Composable
fun ConfirmScreen(model: ConfirmModel, grouped: Boolean, onDone: () -> Unit, onBack: () -> Unit) {
    // Keyed on the model instance, so start runs when the screen first composes and again only if
    // a different model is passed; ordinary recomposition does not restart it.
    LaunchedEffect(model) { model.start() }
    // Collected once and reused for both the back gate below and the snapshot, so the two always
    // agree on the phase.
    val phase by model.phase.collectAsStateWithLifecycle()
    // Back is swallowed while a send is in flight.
    BackHandler(enabled = phase is ConfirmPhase.Sending) { }

    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED. The plain model calls such as canConfirm and feeRateSatVb are
    // re-evaluated on each recomposition, which any collected flow change triggers.
    ConfirmScreen(
        state = ConfirmUiState(
            plan = model.plan,
            phase = phase,
            decoded = model.decoded.collectAsStateWithLifecycle().value,
            decodeError = model.decodeError.collectAsStateWithLifecycle().value,
            amountText = model.amountText.collectAsStateWithLifecycle().value,
            noteText = model.noteText.collectAsStateWithLifecycle().value,
            notePrompt = model.notePrompt(),
            feeTiers = model.feeTiers.collectAsStateWithLifecycle().value,
            feeTier = model.feeTier.collectAsStateWithLifecycle().value,
            customFeeText = model.customFeeText.collectAsStateWithLifecycle().value,
            feeRateSatVb = model.feeRateSatVb(),
            tiersAreFlat = model.tiersAreFlat(),
            availableSats = model.availableSats.collectAsStateWithLifecycle().value,
            canConfirm = model.canConfirm(),
            confirmBlockedHint = model.confirmBlockedHint(),
        ),
        grouped = grouped,
        onAmountChanged = model::onAmountChanged,
        onNoteChanged = model::onNoteChanged,
        onFeeTierChanged = model::onFeeTierChanged,
        onCustomFeeChanged = model::onCustomFeeChanged,
        onConfirm = model::confirm,
        onTryAgain = model::tryAgain,
        onDone = onDone,
        onBack = onBack,
    )
}

/**
 * Reads the flows' current values without subscribing, so nothing recomposes when they change
 * afterwards; it mirrors the composable above field for field, and a field added to ConfirmUiState
 * has to be filled in both places.
 */
fun ConfirmModel.uiState(): ConfirmUiState = ConfirmUiState(
    plan = plan,
    phase = phase.value,
    decoded = decoded.value,
    decodeError = decodeError.value,
    amountText = amountText.value,
    noteText = noteText.value,
    notePrompt = notePrompt(),
    feeTiers = feeTiers.value,
    feeTier = feeTier.value,
    customFeeText = customFeeText.value,
    feeRateSatVb = feeRateSatVb(),
    tiersAreFlat = tiersAreFlat(),
    availableSats = availableSats.value,
    canConfirm = canConfirm(),
    confirmBlockedHint = confirmBlockedHint(),
)

/** Stateless variant: pure UI over a state snapshot. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConfirmScreen(
    state: ConfirmUiState,
    grouped: Boolean,
    onAmountChanged: (String) -> Unit = {},
    onNoteChanged: (String) -> Unit = {},
    onFeeTierChanged: (FeeTier) -> Unit = {},
    onCustomFeeChanged: (String) -> Unit = {},
    onConfirm: () -> Unit = {},
    onTryAgain: () -> Unit = {},
    onDone: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    val plan = state.plan
    val phase = state.phase
    // When the keyboard is dismissed after it was up, the field leaves focus
    // too, observed through IME visibility.
    val imeVisible = WindowInsets.isImeVisible
    val focusManager = LocalFocusManager.current
    // Starts false so that a first composition with the keyboard already hidden does not clear
    // focus; it arms only once the keyboard has been seen, and it stays true afterwards, so every
    // later hide clears focus.
    var keyboardWasUp by remember { mutableStateOf(false) }
    // The effect restarts on each change of imeVisible. Example: the keyboard hides, and 300 ms
    // later focus is cleared; if it reappears after 100 ms, the restart cancels the pending delay
    // and clearFocus never runs.
    LaunchedEffect(imeVisible) {
        if (imeVisible) keyboardWasUp = true
        else if (keyboardWasUp) {
            // Keyed on IME visibility, so a fresh transition cancels a
            // pending clear.
            delay(IME_BLUR_SETTLE_MILLIS)
            focusManager.clearFocus()
        }
    }
    // The vertical scroll lets the column grow taller than the screen when the keyboard, the fee
    // chips and long codes are all present; children are spaced 20 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when is an expression with no else branch, so it must cover every SendPlan type, and
        // a new plan type fails to compile here until it has a kicker string.
        Text(
            text = when (plan) {
                is SendPlan.Invoice -> stringResource(R.string.confirm_kicker)
                is SendPlan.Offer -> stringResource(R.string.confirm_kicker_offer)
                is SendPlan.Onchain -> stringResource(R.string.confirm_kicker_onchain)
            },
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // ---- The review facts.
        ReviewHead(state, grouped)

        // ---- The action slot: controls, progress or outcome, by phase.
        when (phase) {
            is ConfirmPhase.Reviewing -> ReviewControls(state, onAmountChanged, onNoteChanged,
                onFeeTierChanged, onCustomFeeChanged, onConfirm, onBack)
            is ConfirmPhase.Sending -> {
                // While sending, no controls are composed, so Confirm cannot be pressed a second
                // time; together with the BackHandler this leaves the user waiting on the spinner.
                CircularProgressIndicator()
                // On-chain sends say broadcasting, while invoice and offer sends share the generic
                // sending text.
                Footnote(
                    stringResource(
                        if (plan is SendPlan.Onchain) R.string.confirm_broadcasting
                        else R.string.confirm_sending,
                    ),
                )
            }
            is ConfirmPhase.Succeeded -> {
                Text(
                    stringResource(R.string.confirm_sent),
                    color = SentGreen,
                    fontWeight = FontWeight.Medium,
                )
                // A success offers only Done, which hands control to the caller through onDone.
                OutlinedButton(onClick = onDone, content = ComposableSingletonsConfirmScreen.succeededDoneLabel)
            }
            is ConfirmPhase.Broadcast -> {
                Text(
                    stringResource(R.string.confirm_broadcast),
                    color = SentGreen,
                    fontWeight = FontWeight.Medium,
                )
                // The transaction id is shown in full and copies on tap.
                CopyableCode(phase.txid)
                OutlinedButton(onClick = onDone, content = ComposableSingletonsConfirmScreen.broadcastDoneLabel)
            }
            is ConfirmPhase.Unverified -> {
                Text(
                    stringResource(R.string.confirm_unverified),
                    fontWeight = FontWeight.Medium,
                )
                // Unverified is neither a success nor a failure, so it carries no green or error
                // color, only this explanation and the txid.
                Footnote("The transaction left this wallet but the network hasn't acknowledged it yet. Check activity shortly.")
                CopyableCode(phase.txid)
                OutlinedButton(onClick = onDone, content = ComposableSingletonsConfirmScreen.unverifiedDoneLabel)
            }
            is ConfirmPhase.StillPending -> {
                Text(
                    stringResource(R.string.confirm_still_in_flight),
                    fontWeight = FontWeight.Medium,
                )
                // Offers get a stronger warning not to retry, since the payment may still
                // complete; invoice and on-chain plans share the slow-network wording.
                Footnote(
                    if (plan is SendPlan.Offer) "This payment hasn't settled yet — it may still complete. Check activity in a moment before trying anything else."
                    else "The network is slow right now — this payment will settle or fail safely; check activity in a moment.",
                )
                // A still-pending payment offers no Try again, only the way back to the wallet.
                OutlinedButton(onClick = onDone, content = ComposableSingletonsConfirmScreen.backToWalletLabel)
            }
            is ConfirmPhase.Failed -> {
                // What happened, and that the funds are still here.
                Text(
                    stringResource(R.string.confirm_failed),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                )
                // The model's reason string is shown as is, below the generic failure heading.
                Text(
                    phase.reason,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The pocket explainer only accompanies the on-chain
                // 'not enough funds' refusal.
                if (plan is SendPlan.Onchain && phase.reason.contains("not enough funds")) {
                    // The check is a case-sensitive substring match on the reason, so a reason
                    // worded differently does not bring up the explainer.
                    Footnote(stringResource(R.string.confirm_pocket_explainer))
                }
                Footnote("Your funds are safe — nothing left your wallet.")
                // Failure is the only outcome that reports through onTryAgain instead of onDone,
                // leaving the user on this screen.
                OutlinedButton(onClick = onTryAgain, content = ComposableSingletonsConfirmScreen.tryAgainLabel)
            }
        }

        // ---- The whole Offer code travels beneath every status.
        if (plan is SendPlan.Offer) {
            // Unlike the shortened fingerprint in the review head, this shows the whole offer
            // code, in every phase.
            Column(Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.confirm_whole_code_caption),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Tapping copies the full offer code.
                CopyableCode(plan.offer)
            }
        }
        // A blank footnote closes the column under every plan.
        Footnote(" ")
    }
}

/** The facts that must be right — amount and destination. */
@Composable
private fun ReviewHead(state: ConfirmUiState, grouped: Boolean) {
    val plan = state.plan
    // Each plan type draws its own facts; only the invoice branch depends on the asynchronous
    // decode.
    when (plan) {
        is SendPlan.Invoice -> {
            val d = state.decoded
            val err = state.decodeError
            // Decoded data wins over an error; with neither present, the decode is still running
            // and a spinner shows.
            if (d != null) {
                if (d.amountMsat != null) {
                    // Millisatoshis are divided by 1,000 with integer division, so any fraction is
                    // dropped: 1,500,999 msat shows as 1,500 sats.
                    Headline(stringResource(R.string.confirm_amount_sats, satsFormatted(d.amountMsat / 1_000)))
                } else {
                    // An amountless invoice gets a small amber sentence
                    // instead of a headline.
                    Text(
                        AmountlessSentence.text,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFE8710A),
                        textAlign = TextAlign.Center,
                    )
                }
                // The payee-authored description is sanitized before display.
                val safeDescription = sanitizedNote(d.description, max = 300)
                // A description that is empty after sanitizing gets no footnote at all.
                if (safeDescription.isNotEmpty()) Footnote(safeDescription)
                // The payee is shown through the same destination block as an on-chain address,
                // flagged as lightning.
                ToDestination(d.payee, grouped, lightning = true)
                AvailableLine(state.availableSats, lightning = true)
                // An expired invoice still shows its facts, with the warning added below;
                // ReviewControls then offers only Back.
                if (d.expired) {
                    Text(
                        stringResource(R.string.confirm_invoice_expired),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFE8710A),
                    )
                }
            } else if (err != null) {
                Text(
                    err,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Neither decoded data nor an error yet, so the decode is still in progress.
                CircularProgressIndicator()
            }
        }
        is SendPlan.Offer -> {
            // The headline follows the typed amount: "2500" shows 2,500 sats, while "", "abc", "0"
            // or "-5" parse to null or fail the positive check and show no headline.
            val sats = state.amountText.toLongOrNull()?.takeIf { it > 0 }
            if (sats != null) Headline(stringResource(R.string.confirm_amount_sats, satsFormatted(sats)))
            // A shortened fingerprint of the code; the full code is copied on tap.
            Footnote(stringResource(R.string.confirm_to))
            // A 100-character code shows as its first 14 characters, an ellipsis and its last 10,
            // so 25 visible characters, while the copy carries the whole code.
            CopyableFingerprint(
                display = plan.offer.take(14) + "…" + plan.offer.takeLast(10),
                full = plan.offer,
            )
            AvailableLine(state.availableSats, lightning = true)
            Footnote(stringResource(R.string.confirm_offer_explainer))
        }
        is SendPlan.Onchain -> {
            val sats = state.amountText.toLongOrNull()?.takeIf { it > 0 }
            if (sats != null) Headline(stringResource(R.string.confirm_amount_sats, satsFormatted(sats)))
            // The on-chain address goes through the same display and copy path as a lightning
            // payee, with the lightning flag off.
            ToDestination(plan.address, grouped, lightning = false)
            Footnote(stringResource(R.string.confirm_onchain_explainer))
            AvailableLine(state.availableSats, lightning = false)
        }
    }
}

/** The reviewing-phase controls — the action slot content. */
@Composable
private fun ReviewControls(
    state: ConfirmUiState,
    onAmountChanged: (String) -> Unit,
    onNoteChanged: (String) -> Unit,
    onFeeTierChanged: (FeeTier) -> Unit,
    onCustomFeeChanged: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
) {
    val plan = state.plan
    // True for an invoice that has not decoded, has expired or has no amount; such an invoice
    // cannot be confirmed, so only Back is offered below.
    val invoiceBlocked = plan is SendPlan.Invoice &&
        (state.decoded == null || state.decoded.expired || state.decoded.amountMsat == null)
    val focusManager = LocalFocusManager.current

    // Invoices take their amount from the decoded invoice, so only offers and on-chain sends get
    // an amount field.
    if (plan !is SendPlan.Invoice) {
        OutlinedTextField(
            value = state.amountText,
            onValueChange = onAmountChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = ComposableSingletonsConfirmScreen.amountPrompt,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = true,
        )
    }

    // Fee selection appears only for on-chain sends.
    if (plan is SendPlan.Onchain) {
        // Named fee tier chips.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One chip per FeeTier entry, in declaration order; a click only reports the tier
            // upward, and the chip shows as selected once the model's feeTier comes back changed.
            FeeTier.entries.forEach { tier ->
                FilterChip(
                    selected = state.feeTier == tier,
                    onClick = { onFeeTierChanged(tier) },
                    label = { Text(tier.label) },
                )
            }
        }
        // The custom rate field appears only while CUSTOM is selected; its text lives in
        // state.customFeeText, and this screen does not clear it when the field is hidden.
        if (state.feeTier == FeeTier.CUSTOM) {
            OutlinedTextField(
                value = state.customFeeText,
                onValueChange = onCustomFeeChanged,
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsConfirmScreen.customFeePrompt,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
            )
        }
        // The fee figure assumes a 165 vB transaction at the chosen sat/vB rate.
        val figure = if (state.feeTiers?.live == true) "" else stringResource(R.string.confirm_fee_dev_suffix)
        // The figure suffix is empty only when live tiers are present and otherwise shows the dev
        // suffix; the flat suffix adds a line of its own when all tiers share one rate.
        val flat = if (state.tiersAreFlat) "\n${stringResource(R.string.confirm_fee_flat_suffix)}" else ""
        // The fee figure is the rate times 165 vB: at 4 sat/vB the line shows 660 sats alongside
        // the rate of 4.
        Footnote(
            stringResource(
                R.string.confirm_fee_line,
                satsFormatted(state.feeRateSatVb * 165),
                state.feeRateSatVb,
            ) + figure + flat,
        )
    }

    // A blocked invoice gets neither the note field nor Confirm, only a way back.
    if (invoiceBlocked) {
        OutlinedButton(onClick = onBack, content = ComposableSingletonsConfirmScreen.backLabel)
    } else {
        // The note, editable.
        OutlinedTextField(
            value = state.noteText,
            onValueChange = onNoteChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(state.notePrompt) },
            singleLine = true,
        )
        // The disabled Confirm states its reason.
        state.confirmBlockedHint?.let { Footnote(it) }
        // Enabled only when canConfirm holds; the hint just above explains why it is disabled
        // otherwise.
        Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth(), enabled = state.canConfirm, content = ComposableSingletonsConfirmScreen.confirmLabel)
    }
}

@Composable
private fun Headline(text: String) {
    // Large semibold text used for the amount headline.
    Text(text, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold))
}

@Composable
private fun Footnote(text: String) {
    // Small centered secondary text used for captions, explainers and status notes throughout the
    // screen.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * The destination block. The copy path carries the full string — copy is
 * never lossy.
 */
@Composable
private fun ToDestination(raw: String, grouped: Boolean, lightning: Boolean) {
    // copyableId produces both the shown form and the full string used for the copy; the grouped
    // flag goes into it along with the lightning flag.
    val id = copyableId(raw, grouped, lightning)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Footnote(stringResource(R.string.confirm_to))
        CopyableFingerprint(display = id.display, full = id.full)
        // The extra footnote accompanies the grouped display only.
        if (grouped) Footnote(stringResource(R.string.confirm_grouped_footnote))
    }
}

@Composable
private fun CopyableFingerprint(display: String, full: String) {
    val clipboard = LocalClipboardManager.current
    // The flash is remembered per full string and drives the temporary "Copied" state after fire
    // is called.
    val flash = rememberCopyFlash(full)
    // While copied, the text swaps to "Copied" in CopiedGreen with plain styling; otherwise it is
    // monospace with tabular digits and forced left-to-right direction.
    Text(
        text = if (flash.copied) "Copied" else display,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The clipboard always receives the full string, never the shortened display.
                clipboard.setText(AnnotatedString(full))
                flash.fire()
            }
            .padding(horizontal = 8.dp),
        style = if (flash.copied) MaterialTheme.typography.bodySmall else
            MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                fontFeatureSettings = "tnum",
                textDirection = TextDirection.Ltr,
            ),
        color = if (flash.copied) CopiedGreen else Color.Unspecified,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun CopyableCode(value: String) {
    val clipboard = LocalClipboardManager.current
    // Same copy-and-flash behavior as CopyableFingerprint, but the whole value is shown instead of
    // a fingerprint.
    val flash = rememberCopyFlash(value)
    // Alignment falls back to the default (null) for the long code and centers only while "Copied"
    // is shown.
    Text(
        text = if (flash.copied) "Copied" else value,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                clipboard.setText(AnnotatedString(value))
                flash.fire()
            }
            .padding(vertical = 4.dp),
        style = if (flash.copied) MaterialTheme.typography.bodySmall else
            MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                // Identifiers keep their logical LTR order even among RTL text.
                textDirection = TextDirection.Ltr,
            ),
        color = if (flash.copied) CopiedGreen else Color.Unspecified,
        textAlign = if (flash.copied) androidx.compose.ui.text.style.TextAlign.Center else null,
    )
}

/** Available balance line; nothing is shown while the balance is unknown. */
@Composable
private fun AvailableLine(availableSats: Long?, lightning: Boolean) {
    // An unknown balance draws nothing at all rather than a zero or placeholder.
    if (availableSats == null) return
    // The lightning flag only picks which labelled string wraps the formatted balance.
    val text = if (lightning) stringResource(R.string.confirm_available_lightning, satsFormatted(availableSats))
    else stringResource(R.string.confirm_available_onchain, satsFormatted(availableSats))
    Text(
        text,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
