package com.pelriren.wallet.ui.receive

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.R
import com.pelriren.wallet.ui.COPIED_LABEL
import com.pelriren.wallet.ui.CopiedGreen
import com.pelriren.wallet.ui.coin.CoinMedallion
import com.pelriren.wallet.ui.coin.denominationFor
import com.pelriren.wallet.ui.rememberCopyFlash
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private typealias Labels = ComposableSingletonsReceiveScreen

/**
 * Stateful Receive: starts [model] (and the notification ask moment) on entry and renders its
 * flows through the stateless [ReceiveScreen].
 */
@Composable
fun ReceiveScreen(
    model: ReceiveModel,
    grouped: Boolean,
    notificationsDenied: Boolean,
    onBack: () -> Unit,
    onAskNotifications: () -> Unit,
) {
    LaunchedEffect(model) {
        model.start()
        onAskNotifications()
    }
    var now by remember(model) { mutableStateOf(model.nowSeconds()) }
    LaunchedEffect(model) {
        while (true) {
            now = model.nowSeconds()
            delay(1000)
        }
    }
    val chainAddress by model.chainAddress.collectAsStateWithLifecycle()
    val offer by model.offer.collectAsStateWithLifecycle()
    val jitInvoice by model.jitInvoice.collectAsStateWithLifecycle()
    val offerFailed by model.offerFailed.collectAsStateWithLifecycle()
    val requesting by model.requesting.collectAsStateWithLifecycle()
    val amountText by model.amountText.collectAsStateWithLifecycle()
    val quote by model.quote.collectAsStateWithLifecycle()
    val minting by model.minting.collectAsStateWithLifecycle()
    val errorText by model.errorText.collectAsStateWithLifecycle()
    val channelCount by model.channelCount.collectAsStateWithLifecycle()
    val arrival by model.arrival.collectAsStateWithLifecycle()
    val openedWithoutChannel by model.openedWithoutChannel.collectAsStateWithLifecycle()
    val laneUnreachable by model.laneUnreachable.collectAsStateWithLifecycle()
    val laneRetrying by model.laneRetrying.collectAsStateWithLifecycle()
    val nodeId by model.nodeId.collectAsStateWithLifecycle()
    val laneTerms by model.laneTerms.collectAsStateWithLifecycle()
    ReceiveScreen(
        state = ReceiveUiState(
            chainAddress = chainAddress,
            offer = offer,
            jitInvoice = jitInvoice,
            offerFailed = offerFailed,
            requesting = requesting,
            amountText = amountText,
            quote = quote,
            minting = minting,
            errorText = errorText,
            channelCount = channelCount,
            arrival = arrival,
            openedWithoutChannel = openedWithoutChannel,
            laneUnreachable = laneUnreachable,
            lanePending = model.lanePending,
            laneRetrying = laneRetrying,
            nodeId = nodeId,
            laneTerms = laneTerms,
            hasJitLsp = model.jitLsp,
            grouped = grouped,
            notificationsDenied = notificationsDenied,
            claimedName = null,
            nameDomain = null,
            nowEpochSeconds = now,
            locale = model.locale,
        ),
        onBack = onBack,
        onAmountChanged = model::setAmount,
        onRequesting = model::setRequesting,
        onCreateInvoice = model::createInvoice,
        onRetryMint = model::retryMint,
        onCelebrationDone = model::celebrationDone,
    )
}

/** Stateless Receive: the unified code, the amount request, the on-chain address or the arrival. */
@Composable
fun ReceiveScreen(
    state: ReceiveUiState,
    onBack: () -> Unit = {},
    onAmountChanged: (String) -> Unit = {},
    onRequesting: (Boolean) -> Unit = {},
    onCreateInvoice: () -> Unit = {},
    onRetryMint: () -> Unit = {},
    onCelebrationDone: () -> Unit = {},
) {
    var onchain by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val arrival = state.arrival
        when {
            // The arrival covers every other view until Done.
            arrival != null -> Celebration(arrival, state) {
                onCelebrationDone()
                onBack()
            }
            onchain -> {
                OnchainReceiveScreen(state.chainAddress, state.grouped)
                OutlinedButton(onClick = { onchain = false }, content = Labels.onchainBackToCodeLabel)
            }
            state.requesting -> RequestPane(state, onAmountChanged, onCreateInvoice) { onRequesting(false) }
            else -> CodePane(state, onRetryMint, onRequest = { onRequesting(true) }, onOnchain = { onchain = true })
        }
        if (state.notificationsDenied) Footnote(NOTIFICATIONS_DENIED_SENTENCE)
    }
}

/** The on-chain-only address: caption, QR, the address block, copy and share. */
@Composable
fun OnchainReceiveScreen(chainAddress: String?, grouped: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Footnote(ONCHAIN_CAPTION)
        if (chainAddress == null) {
            CircularProgressIndicator()
            Footnote(MAKING_ADDRESS)
        } else {
            QrWithMedallion(unifiedCode(chainAddress, null) ?: chainAddress)
            val block = addressBlock(chainAddress, grouped)
            Code(block.display)
            CopyShareRow(stringResource(R.string.receive_copy_address), block.full, Labels.onchainShareLabel)
        }
    }
}

/** The receiving code with its notes, and the doors to a request or the on-chain address. */
@Composable
private fun CodePane(state: ReceiveUiState, onRetryMint: () -> Unit, onRequest: () -> Unit, onOnchain: () -> Unit) {
    if (state.openedWithoutChannel && state.hasChannel) Footnote(CHANNEL_OPEN_SENTENCE)
    val code = unifiedCode(state.chainAddress, state.lightning)
    if (code == null) {
        CircularProgressIndicator()
        Footnote(PREPARING_CODE)
    } else {
        QrWithMedallion(code)
        Footnote(if (state.lightning != null) CAPTION_UNIFIED else CAPTION_BITCOIN_ONLY)
    }
    val note = laneNote(state.lightning, state.hasJitLsp, state.laneUnreachable, state.lanePending, state.hasChannel)
    note?.let { Footnote(laneNoteSentence(it)) }
    laneEducationText(state)?.let { Footnote(it) }
    if (state.offerFailed) {
        Footnote(OFFER_FAILED_SENTENCE, error = true)
        OutlinedButton(onClick = onRetryMint, content = Labels.tryAgainLabel)
    } else if (note == LaneNote.Unreachable) {
        // The lane retry waits while its mint round runs.
        OutlinedButton(onClick = onRetryMint, enabled = !state.laneRetrying) {
            Text(if (state.laneRetrying) LANE_RETRYING_LABEL else TRY_AGAIN_LABEL)
        }
    }
    if (code != null) CopyShareRow(stringResource(R.string.receive_copy), code, Labels.codeShareLabel)
    Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
        Text(requestButtonLabel(state.offer != null, state.hasJitLsp))
    }
    TextButton(onClick = onOnchain, content = Labels.onchainInsteadLabel)
}

/** Amount entry, then the quoted request with its clock and fee; a dead end without any lane. */
@Composable
private fun RequestPane(
    state: ReceiveUiState,
    onAmountChanged: (String) -> Unit,
    onCreateInvoice: () -> Unit,
    onBackToCode: () -> Unit,
) {
    val quote = state.quote
    when {
        // No channel and no lane provider: only a peer opening a channel helps, so the node id is offered.
        !state.hasChannel && !state.hasJitLsp -> {
            Footnote(NO_OPENER_SENTENCE)
            state.nodeId?.let { id ->
                val shown = copyableId(id, state.grouped, lightning = true)
                Code(shown.display)
                CopyButton(stringResource(R.string.receive_copy_node_id), shown.full)
            }
            OutlinedButton(onClick = onBackToCode, content = Labels.noOpenerBackToCodeLabel)
            return
        }
        quote == null -> {
            OutlinedTextField(
                value = state.amountText,
                onValueChange = onAmountChanged,
                modifier = Modifier.fillMaxWidth(),
                placeholder = Labels.amountPrompt,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            laneEducationText(state)?.let { Footnote(it) }
            state.errorText?.let { Footnote(it, error = true) }
            Button(onClick = onCreateInvoice, modifier = Modifier.fillMaxWidth(), enabled = !state.minting) {
                Text(if (state.minting) PREPARING_INVOICE else CREATE_INVOICE_LABEL)
            }
        }
        else -> when (val life = invoiceLife(quote.createdAtEpochSeconds, state.nowEpochSeconds)) {
            InvoiceLife.Expired -> Footnote(INVOICE_EXPIRED_SENTENCE, error = true)
            is InvoiceLife.Alive -> {
                val amount = state.amountText.toLongOrNull()
                val request = unifiedRequest(quote.quote, state.chainAddress, state.hasChannel, amount)
                QrWithMedallion(request, denominationFor(amount))
                Footnote(life.text)
                jitFeeDisclosure(quote.quote, state.locale)?.let { Footnote(it) }
                if (request != quote.quote.invoice) Footnote(AMOUNT_ASYMMETRY_SENTENCE)
                CopyShareRow(stringResource(R.string.receive_copy_lightning), quote.quote.invoice, Labels.requestShareLabel, request)
            }
        }
    }
    OutlinedButton(onClick = onBackToCode, content = Labels.requestBackToCodeLabel)
}

@Composable
private fun Celebration(arrival: Arrival, state: ReceiveUiState, onDone: () -> Unit) {
    CoinMedallion(denominationFor(arrival.paidMsat / 1000))
    Text(
        celebrationHeadline(arrival.paidMsat, state.locale),
        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
        color = CopiedGreen,
    )
    celebrationSkimLine(arrival.paidMsat, arrival.skimMsat, state.locale)?.let { Footnote(it) }
    OutlinedButton(onClick = onDone, content = Labels.celebrationDoneLabel)
}

private fun laneNoteSentence(note: LaneNote): String = when (note) {
    LaneNote.Pending -> LANE_PENDING_SENTENCE
    LaneNote.Unreachable -> LANE_UNREACHABLE_SENTENCE
    LaneNote.JoinsLater -> LIGHTNING_JOINS_SENTENCE
    LaneNote.OnTheCode -> FIRST_RECEIVE_SENTENCE
}

/** Copy [full] under [copyLabel], and share [shared] (by default the same text). */
@Composable
private fun CopyShareRow(
    copyLabel: String,
    full: String,
    shareLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    shared: String = full,
) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        CopyButton(copyLabel, full)
        OutlinedButton(onClick = { share(context, shared) }, content = shareLabel)
    }
}

/** A copy button whose label flashes "Copied" after a tap; the clipboard gets [full]. */
@Composable
private fun CopyButton(label: String, full: String) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val flash = rememberCopyFlash(full)
    OutlinedButton(onClick = {
        scope.launch { copyToClipboard(clipboard, full) }
        flash.fire()
    }) {
        Text(if (flash.copied) COPIED_LABEL else label, color = if (flash.copied) CopiedGreen else Color.Unspecified)
    }
}

private fun share(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null))
}

@Composable
private fun Code(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr),
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun Footnote(text: String, error: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
