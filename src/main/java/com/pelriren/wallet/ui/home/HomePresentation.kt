/*
 * Turns engine state, balances and payments into the plain display values the Home screen draws:
 * the balance headline, each activity row, and which rows are listed at all. balanceDisplay picks
 * its sentence from the engine state and its number from the balances. activityRowDisplay builds a
 * row from humanStatus, kindWord, rowFingerprint and statusSuffix. homeRows filters the history
 * before any row is built. Every function is pure, and the current time, rates and locale come in
 * as arguments, so the same inputs always give the same display.
 */
package com.pelriren.wallet.ui.home

import com.pelriren.money.BtcRates
import com.pelriren.money.amountDisplay
import com.pelriren.money.amountNumber
import com.pelriren.money.midTruncated
import com.pelriren.money.requestTimeLeft
import com.pelriren.money.signedAmount
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.InvoiceLifetime
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import java.util.Locale

/** A sentence standing in for a balance the screen does not yet have. Each one
 *  is the whole truth of that moment, not a placeholder. */
const val STARTING_SENTENCE = "starting node…"
const val SYNCING_SENTENCE = "syncing…"
const val UNKNOWN_BALANCE_DASH = "—"

/** The minus sign for outgoing amounts (U+2212, not a hyphen). */
const val TRUE_MINUS = "\u2212"

const val SETUP_DONE_TITLE = "Your channel is open"
const val SETUP_DONE_BODY = "That was the setup — your wallet now has a road on the lightning network."

/** Shown when the node is ready but has reported no balance yet. */
const val READY_WITHOUT_BALANCE_SENTENCE = "no balance reported yet — a number here would be a guess"

const val DEAD_LANE_BODY = "The other side has been offline a long time. Your sats can walk home — review and close."

/** One title for however many lanes died: the number up top is the count, and
 *  singular goes unpadded — "a payment lane has gone quiet" parses, "a payment
 *  lanes" does not. */
fun deadLaneTitle(count: Int): String =
    if (count == 1) "A payment lane has gone quiet" else "$count payment lanes have gone quiet"

/**
 * Null balances give Unknown, which carries only a sentence. Otherwise the result is Known,
 * showing lightning plus on-chain sats as one amount; for example, 3000 + 2000 while Ready shows
 * 5000, with a sentence splitting it as 3000 on lightning and 2000 on bitcoin.
 */
fun balanceDisplay(
    state: EngineState,
    balances: Balances?,
    btcUnit: Boolean,
    locale: Locale = Locale.getDefault(),
    rates: BtcRates? = null,
    fiatCode: String = "USD",
): BalanceDisplay {
    if (balances == null) {
        // Danger speaks the moment it is knowable — NOT only once a balance
        // exists. A corrupt store fails before it ever lists; muted
        // "starting node…" here would hide exactly that state.
        val sentence = when (state) {
            EngineState.Idle, EngineState.Starting, EngineState.NeedsSetup -> STARTING_SENTENCE
            EngineState.Syncing -> SYNCING_SENTENCE
            // No balance, so the line says so.
            EngineState.Ready -> READY_WITHOUT_BALANCE_SENTENCE
            is EngineState.Failed -> "error: ${state.why}"
        }
        return BalanceDisplay.Unknown(
            sentence = sentence,
            sentenceIsError = state is EngineState.Failed, // not Syncing: not yet knowable
        )
    }
    // Both parts are in sats, so the total needs no unit conversion before amountDisplay formats
    // it.
    val total = balances.lightningSats + balances.onchainSats
    val sentence = when (state) {
        EngineState.Idle, EngineState.Starting, EngineState.NeedsSetup -> STARTING_SENTENCE
        EngineState.Syncing -> SYNCING_SENTENCE
        // Only a positive total gets the split sentence; a Ready wallet holding zero leaves the
        // sentence empty.
        EngineState.Ready -> if (total > 0)
            "${amountNumber(balances.lightningSats, btcUnit, locale)} on lightning · " +
                "${amountNumber(balances.onchainSats, btcUnit, locale)} on bitcoin"
        else ""
        is EngineState.Failed -> "error: ${state.why}"
    }
    return BalanceDisplay.Known(
        headline = amountDisplay(total, btcUnit, locale),
        stateLine = sentence,
        stateLineIsError = state is EngineState.Failed,
        channelsDoor = balances.channelCount > 0 && state !is EngineState.Failed,
        fiatWhisper = balanceWhisper(rates, total, fiatCode),
    )
}

/**
 * True while the Home actions should be interactive. Disabled only when there
 * is no node to spend from (first-run setup, failed node).
 */
fun actionsEnabled(state: EngineState): Boolean =
    state != EngineState.NeedsSetup && state !is EngineState.Failed



/** What a payment is called, not moved but meant. */
fun humanStatus(p: Payment): String = when {
    // The first matching branch wins, and every inbound case comes before the outbound ones, so an
    // inbound payment never reads "sent" or "sending".
    p.inbound && p.status == PaymentStatus.Succeeded -> "received"
    // A pending on-chain receive whose tx has a height has confirmed.
    p.inbound && p.status == PaymentStatus.Pending && p.kind == PaymentKind.Onchain &&
        p.confirmedHeight != null -> "received"
    p.inbound && p.status == PaymentStatus.Pending && p.kind == PaymentKind.Onchain -> "receiving"
    // A request that is no longer pending was never paid — it must not keep
    // reading "requested".
    p.inbound && p.status == PaymentStatus.Pending -> "requested"
    p.inbound && p.status == PaymentStatus.Expired -> "expired · not received"
    // Anything inbound not matched above, Failed included, falls here.
    p.inbound -> "failed to receive"
    p.status == PaymentStatus.Succeeded -> "sent"
    p.kind == PaymentKind.Onchain && p.status == PaymentStatus.Pending &&
        p.confirmedHeight != null -> "sent"
    // An outbound on-chain payment without a confirmed height, or any other outbound kind still
    // pending.
    p.status == PaymentStatus.Pending -> "sending"
    else -> "failed to send"
}

/**
 * The row's short id: on-chain payments show their txid (falling back to the
 * payment key when there is none); every other kind shows its payment key.
 */
fun rowFingerprint(p: Payment): String {
    // Both branches yield a non-null id because p.key is the fallback.
    val isOnChain = p.kind == PaymentKind.Onchain
    val id = if (isOnChain) (p.txid ?: p.key) else p.key
    // The txid is passed with lightning false; payment keys of every other kind are passed with
    // lightning true.
    return midTruncated(id, lightning = !isOnChain)
}

/** The word naming a payment's kind on its row. */
fun kindWord(kind: PaymentKind): String = when (kind) {
    PaymentKind.Bolt11 -> "bolt11"
    PaymentKind.Bolt12 -> "bolt12"
    PaymentKind.Onchain -> "onchain"
    PaymentKind.Spontaneous -> "spontaneous"
    PaymentKind.Other -> "other"
    is PaymentKind.Unknown -> "payment"
}

/** The trailing note on a pending row: confirming on chain, or waiting for an
 *  inbound payment (with the time left on a bolt11 request). */
fun statusSuffix(p: Payment, nowEpochSeconds: Long): String = when {
    // Only pending rows get a suffix, and an outbound pending row that is not on-chain gets none.
    p.status != PaymentStatus.Pending -> ""
    p.kind == PaymentKind.Onchain -> " · confirming"
    p.inbound -> {
        // Only a bolt11 request shows the time it has left; other receives
        // just wait.
        val age = if (nowEpochSeconds > p.unixTimestamp) nowEpochSeconds - p.unixTimestamp else 0L
        if (p.kind == PaymentKind.Bolt11 && age < InvoiceLifetime.seconds) {
            " · waiting · ${requestTimeLeft(InvoiceLifetime.seconds - age)} left"
        } else {
            " · waiting"
        }
    }
    else -> ""
}

fun activityRowDisplay(
    p: Payment,
    btcUnit: Boolean,
    nowEpochSeconds: Long,
    locale: Locale = Locale.getDefault(),
    rates: BtcRates? = null,
    fiatCode: String = "USD",
): ActivityRowDisplay {
    val status = humanStatus(p)
    // Only inbound expired or failed payments mute the amount; an outbound failure keeps its sign
    // and neutral tone.
    val muted = p.inbound && (p.status == PaymentStatus.Expired || p.status == PaymentStatus.Failed)
    // Millisats are divided down to whole sats with integer division, so 1500 msat shows as 1. A
    // null amount leaves both the amount and the fiat quote null.
    val amount = p.amountMsat?.let { amountNumber(it / 1000, btcUnit, locale) }
        ?.let { if (muted) it else if (p.inbound) signedAmount("+", it) else signedAmount(TRUE_MINUS, it) }
    val status2 = "${kindWord(p.kind)} · ${rowFingerprint(p)}" + statusSuffix(p, nowEpochSeconds)
    // Arrivals get their own tone.
    val tone = when {
        muted -> AmountTone.Muted
        p.inbound -> AmountTone.Arrived
        else -> AmountTone.Neutral
    }
    return ActivityRowDisplay(
        title = status, subtitle = status2, amount = amount, amountTone = tone,
        // Status word mutes too, so a dead row reads as a whole, not as a dim
        // amount floating in a normal sentence.
        dimmed = muted || p.status == PaymentStatus.Expired || p.status == PaymentStatus.Failed,
        inbound = p.inbound,
        fiat = p.amountMsat?.let { fiatQuote(rates, it / 1000, fiatCode) },
    )
}

/**
 * A reusable (amountless) inbound bolt11 code that has not been paid yet. Once
 * it has received, the Succeeded row is the history worth keeping.
 */
fun isReusableCodeMint(p: Payment): Boolean =
    p.inbound && p.kind == PaymentKind.Bolt11 && p.amountMsat == null &&
        p.status != PaymentStatus.Succeeded

/** The rows the Home list renders: the full history minus unpaid reusable
 *  codes. */
fun homeRows(history: List<Payment>): List<Payment> =
    history.filterNot(::isReusableCodeMint)
