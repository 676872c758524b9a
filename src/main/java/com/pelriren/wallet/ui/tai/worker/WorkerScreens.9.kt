/*
 * Renders the worker screen's stat rows and its two action rows, "Call me" (rebind) and "Set up
 * earning". Each action row pairs an OutlinedButton with a Footnote. The button's enabled flag
 * comes from the current model state. The footnote's text and tint come from rebindSentence or
 * earningOpenSentence, plain functions that map every state to a WorkerWire sentence plus a
 * refusal flag. A refusal tints the footnote NoticeOrange; anything else passes a null tint. Idle
 * states map to null, so no footnote is drawn.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The orange a refusal-style footnote is tinted with. */
private val NoticeOrange = Color(0xFFE8710A)

/** One arrow-less stat row: a left label + a right value. */
@Composable
private fun StatRow(label: String, value: String, tint: Color?) {
    // The row fills the width so the label's weight can claim all leftover space. Top alignment
    // keeps a label that wraps to several lines level with the value's first line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) makes the label absorb the free width, which pushes the value flush against
        // the right edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Keeps at least a 12dp gap between the label and the value even when the label wraps.
        Spacer(Modifier.width(12.dp))
        // A null tint falls back to the theme's onSurface colour, so callers pass a colour only to
        // highlight a value.
        Text(
            text = value,
            color = tint ?: MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The "Call me …" control + its state line. The action is one-tap/one-shot (no params), so no
 * dialog. The state line under it is the observable `Rebind` result.
 */
@Composable
private fun RebindRow(rebind: WorkerModel.Rebind, onRebind: () -> Unit) {
    OutlinedButton(
        // One-tap/one-shot. Disabled while a request is in flight (Asking/Waiting)
        // so a double-tap can't fire two requests.
        onClick = onRebind,
        modifier = Modifier.testTag("tai-worker-rebind-action"),
        enabled = rebind !is WorkerModel.Rebind.Asking && rebind !is WorkerModel.Rebind.Waiting,
    ) {
        Text(WorkerWire.rebindActionLabel())
    }
    // The pair is destructured as (text, refusal). A null result (Idle) skips the footnote
    // entirely.
    rebindSentence(rebind)?.let { (text, refusal) ->
        Footnote(
            text,
            if (refusal) NoticeOrange else null,
            "tai-worker-rebind-state",
        )
    }
}

/** The observable result of one rebind ask → the sentence + whether it reads as a refusal (notice orange). */
fun rebindSentence(rebind: WorkerModel.Rebind): Pair<String, Boolean>? {
    // Short alias so each branch below stays on one line.
    val s = WorkerWire
    // The when has no else branch, so adding a new Rebind variant will not compile until it is
    // mapped here.
    return when (rebind) {
        WorkerModel.Rebind.Idle -> null
        WorkerModel.Rebind.Asking -> s.rebindAskingSentence() to false
        is WorkerModel.Rebind.Waiting -> s.rebindWaitingSentence(rebind.windowSecs) to false
        WorkerModel.Rebind.Done -> s.rebindDoneSentence() to false
        // From Rejected onward every outcome is flagged as a refusal and is tinted orange.
        WorkerModel.Rebind.Rejected -> s.rebindRejectedSentence() to true
        WorkerModel.Rebind.Expired -> s.rebindExpiredSentence() to true
        WorkerModel.Rebind.Forgotten -> s.rebindForgottenSentence() to true
        WorkerModel.Rebind.SaveFailed -> s.rebindSaveFailedSentence() to true
        WorkerModel.Rebind.BondGone -> s.rebindBondGoneSentence() to true
        WorkerModel.Rebind.Unreachable -> s.rebindUnreachableSentence() to true
        is WorkerModel.Rebind.Refused -> s.rebindRefusalSentence(rebind.code) to true
    }
}

/**
 * The "Set up earning" control + its state line. The line maps straight off the observable
 * `EarningOpen` state + carries the channel's capacity on open.
 */
@Composable
private fun SetUpEarningRow(open: WorkerModel.EarningOpen, onSetUpEarning: () -> Unit) {
    // Unlike the rebind button, enablement reads a single inFlight flag rather than matching
    // specific states.
    OutlinedButton(
        onClick = onSetUpEarning,
        modifier = Modifier.testTag("tai-worker-set-up-earning-action"),
        // Disabled only while the request is in flight.
        enabled = !open.inFlight,
    ) {
        Text(WorkerWire.setUpEarningActionLabel())
    }
    earningOpenSentence(open)?.let { (text, refusal) ->
        Footnote(
            text,
            if (refusal) NoticeOrange else null,
            "tai-worker-earning-open-state",
        )
    }
}

/**
 * The observable result of one earning-open ask → the sentence + whether it reads as a refusal
 * (notice orange).
 */
fun earningOpenSentence(open: WorkerModel.EarningOpen): Pair<String, Boolean>? {
    val s = WorkerWire
    // The when is exhaustive in the same way, so every EarningOpen variant must be mapped here.
    return when (open) {
        WorkerModel.EarningOpen.Idle -> null
        // The non-refusal states run from Asking to Open. Satoshi amounts pass through
        // WorkerRender.grouped before reaching the sentence. Pending and Opening switch to a
        // "stalled" sentence when polling is false.
        WorkerModel.EarningOpen.Asking -> s.earningOpenAskingSentence() to false
        is WorkerModel.EarningOpen.Waiting ->
            s.earningOpenWaitingSentence(open.windowSecs, WorkerRender.grouped(open.localSat), WorkerRender.grouped(open.pushSat)) to false
        is WorkerModel.EarningOpen.Pending ->
            (if (open.polling) s.earningOpenPendingSentence() else s.earningOpenPendingStalledSentence()) to false
        is WorkerModel.EarningOpen.Opening ->
            (if (open.polling) s.earningOpenOpeningSentence(open.confirmations, open.needed)
            else s.earningOpenOpeningStalledSentence(open.confirmations, open.needed)) to false
        is WorkerModel.EarningOpen.Open ->
            s.earningOpenOpenSentence(WorkerRender.grouped(open.capacitySat), WorkerRender.grouped(open.inboundSat)) to false
        // Every branch from here down is a refusal. For Refused, have and need may be null; a null
        // stays null, and any other value is grouped before being passed on.
        WorkerModel.EarningOpen.Rejected -> s.earningOpenRejectedSentence() to true
        WorkerModel.EarningOpen.Expired -> s.earningOpenExpiredSentence() to true
        is WorkerModel.EarningOpen.Failed -> s.earningOpenFailedSentence(open.error) to true
        WorkerModel.EarningOpen.Forgotten -> s.earningOpenForgottenSentence() to true
        WorkerModel.EarningOpen.Unreachable -> s.earningOpenUnreachableSentence() to true
        WorkerModel.EarningOpen.CompanionOutdated -> s.earningOpenCompanionOutdatedSentence() to true
        WorkerModel.EarningOpen.UnknownAnswer -> s.earningOpenUnknownAnswerSentence() to true
        is WorkerModel.EarningOpen.Refused ->
            s.earningOpenRefusalSentence(open.code, open.have?.let(WorkerRender::grouped), open.need?.let(WorkerRender::grouped)) to true
    }
}
