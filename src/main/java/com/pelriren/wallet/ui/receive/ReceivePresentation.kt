package com.pelriren.wallet.ui.receive

import com.pelriren.money.btcFormatted
import com.pelriren.money.charWrappable
import com.pelriren.money.chunked4
import com.pelriren.money.idDisplay
import com.pelriren.money.requestTimeLeft
import com.pelriren.money.satsFormatted
import com.pelriren.wallet.engine.InvoiceLifetime
import com.pelriren.wallet.engine.ReceiveQuote
import java.util.Locale

// ── Sentences ─────────────────────────────────────────────────────────────

const val CREATE_INVOICE_LABEL = "Create invoice"
const val DONE_LABEL = "Done"
const val TRY_AGAIN_LABEL = "Try again"
const val BACK_TO_CODE_LABEL = "Back to your receiving code"
const val CAPTION_BITCOIN_ONLY = "Your receiving code — bitcoin, any amount, from the wallet's first minute.\nThe sender chooses the amount."
const val CAPTION_UNIFIED = "Your receiving code — Lightning and on-chain in one.\nThe sender's wallet picks; the sender chooses the amount.\nWhen a payment needs more room, the provider adds it and keeps a small cut — your record shows exactly what landed."
const val AMOUNT_PLACEHOLDER = "amount in sats"
const val AMOUNT_ASYMMETRY_SENTENCE = "Lightning enforces this amount — paid on-chain, it's a suggestion the sender can change."
const val ONCHAIN_CAPTION = "On-chain address — best for larger amounts arriving from exchanges or other wallets. A fresh address is made each time (better privacy)."
const val CHANNEL_OPEN_SENTENCE = "Your channel is open — the setup is done."
const val FIRST_RECEIVE_SENTENCE = "Your first lightning payment opens your lane — enter the amount you're expecting, and the one-time setup fee is shown before you share."
const val LIGHTNING_JOINS_SENTENCE = "Lightning joins this code with your first lightning request — the one-time lane setup and its fee are shown there before you share anything."
const val NO_OPENER_SENTENCE = "This developer network has no automatic channel-opener. Ask a peer to open a channel to this wallet, then receiving works normally."
const val LANE_UNREACHABLE_SENTENCE = "Couldn't reach the lane provider — lightning joins this code as soon as it answers."
const val LANE_UNREACHABLE_ERROR = "couldn't reach the lane provider — try again in a moment"
const val LANE_PENDING_SENTENCE = "Lightning isn't on this code yet — our lane provider isn't live on this network yet. The bitcoin address in this code still works, any amount."
const val LANE_RETRYING_LABEL = "Trying…"
const val NOTIFICATIONS_DENIED_SENTENCE = "Receiving while your phone sleeps works best with notifications on — they're off for pelriren right now. Money still arrives, it just waits for you to open the app."
const val ENTER_AMOUNT_SENTENCE = "enter an amount in sats"
const val PREPARING_CODE = "preparing your code…"
const val OFFER_FAILED_SENTENCE = "Couldn't prepare your receiving code — the network peer isn't answering yet."
const val INVOICE_EXPIRED_SENTENCE = "this invoice has expired — no one can pay it now"
const val PREPARING_INVOICE = "preparing your invoice…"
const val MAKING_ADDRESS = "making a fresh address…"
const val ONCHAIN_ADDRESS_FAILED = "couldn't create an address — is the wallet ready?"
const val ONCHAIN_INSTEAD_LABEL = "Receive on-chain instead…"

// ── The lane note ─────────────────────────────────────────────────────────

/** The line under the lightning half of the unified code; null when there is
 *  nothing to say (no lane provider, or lightning already on the code). */
fun laneNote(
    lightning: String?,
    hasJitLsp: Boolean,
    laneUnreachable: Boolean,
    lanePending: Boolean,
    hasChannel: Boolean,
): LaneNote? {
    // With lightning on the code, only a lane that isn't open yet gets a note.
    if (lightning != null) return if (hasJitLsp && !hasChannel) LaneNote.OnTheCode else null
    // Past this point lightning is absent, so without a lane provider there is nothing to explain.
    if (!hasJitLsp) return null
    return when {
        // Pending is checked before unreachable, so when both are set the note says pending.
        lanePending -> LaneNote.Pending
        laneUnreachable -> LaneNote.Unreachable
        else -> LaneNote.JoinsLater
    }
}

/** The error-sheet equivalent of [laneNote]'s unreachable case: wire-level
 *  errors become one plain sentence. */
fun humanizedLaneError(message: String): String =
    if (!isGateSentence(message) && WIRE_DRESS.containsMatchIn(message)) LANE_UNREACHABLE_ERROR else message

/** Our own gate sentences (still starting up / still connecting) arrive as
 *  verbatim errors — they read as-is. */
private fun isGateSentence(message: String): Boolean =
    message == "still starting up — give it a moment and try again" ||
        message == "still connecting to lightning — give it a moment and try again" ||
        message.startsWith("the wallet engine couldn't start")

/**
 * Matches URL schemes, connection-failure phrases, three-digit HTTP statuses, and /fee or
 * /proposal paths at the start or after whitespace.
 */
private val WIRE_DRESS = Regex("://|Connect error|Connection Failed|\\bHTTP \\d{3}\\b|(^|\\s)/(fee|proposal)\\b", RegexOption.IGNORE_CASE)

// ── Presentation decisions ────────────────────────────────────────────────

fun requestButtonLabel(hasOffer: Boolean, hasJitLsp: Boolean): String =
    if (!hasOffer && hasJitLsp) "Receive over lightning — request an amount…" else "Request a specific amount…"

/** The lane education, one plain paragraph: the one-time setup fee and the minimum to ask for. */
fun laneEducationCaption(minReceiveSats: Long, setupFeeSats: Long, locale: Locale = Locale.getDefault()): String =
    "Your first lightning receive opens your lane — a one-time setup fee (currently ~" +
        satsFormatted(setupFeeSats, locale) + " sats) is taken from it, so ask for at least " +
        satsFormatted(minReceiveSats, locale) +
        " sats. After your lane is open, receiving inside it is free — only a payment that outgrows it buys more room."

/** The education shows only before a channel exists, with a reachable, live lane provider whose terms are known. */
fun showsLaneEducation(
    hasChannel: Boolean,
    hasJitLsp: Boolean,
    laneUnreachable: Boolean,
    termsKnown: Boolean,
    lanePending: Boolean = false,
): Boolean = !hasChannel && termsKnown && hasJitLsp && !laneUnreachable && !lanePending

/** The lane education for the current state, or null when it isn't shown. */
fun laneEducationText(state: ReceiveUiState): String? {
    val terms = state.laneTerms ?: return null
    // termsKnown is passed as true because the null check above has already proved the terms
    // exist.
    val shows = showsLaneEducation(state.hasChannel, state.hasJitLsp, state.laneUnreachable, true, state.lanePending)
    if (!shows) return null
    return laneEducationCaption(minReceiveSats = terms.minReceiveSats, setupFeeSats = terms.setupFeeSats, locale = state.locale)
}

// ── Liveness ──────────────────────────────────────────────────────────────

/** The request clock: time left until the invoice expires. */
fun invoiceLife(createdAtEpochSeconds: Long, nowEpochSeconds: Long): InvoiceLife {
    // A creation time ahead of the current clock counts as age 0, so the clock shows the full
    // lifetime instead of more than it.
    val age = if (nowEpochSeconds > createdAtEpochSeconds) nowEpochSeconds - createdAtEpochSeconds else 0L
    // The boundary counts as expired: at exactly the lifetime in seconds, the invoice is already
    // dead.
    return if (age >= InvoiceLifetime.seconds) {
        InvoiceLife.Expired
    } else {
        InvoiceLife.Alive(requestTimeLeft(InvoiceLifetime.seconds - age) + " left")
    }
}

// ── ID pair handling ──────────────────────────────────────────────────────

fun copyableId(id: String, grouped: Boolean, lightning: Boolean): CopyableId =
    CopyableId(idDisplay(id, grouped, lightning), id)

fun addressBlock(address: String, grouped: Boolean): CopyableId =
    CopyableId(if (grouped) chunked4(address) else charWrappable(address), address)

// ── Fee handling ──────────────────────────────────────────────────────────

/** The setup-fee sentence the sheet shows before anything is accepted.
 *  Null when the provider charges nothing. */
fun jitFeeDisclosure(quote: ReceiveQuote, locale: Locale = Locale.getDefault()): String? {
    val msat = quote.jitFeeMsat ?: return null
    if (msat <= 0) return null
    // Rounded up like every fee here: 2500 msat reads as 3 sats, and anything under 1000 msat as 1.
    return "Setup: this payment opens your channel — the provider keeps ${satsFormatted(feeSatsRoundedUp(msat), locale)} sats."
}

/**
 * Round UP to whole sats, so the display never reports less than the
 * provider takes.
 */
fun feeSatsRoundedUp(feeMsat: Long): Long {
    // A negative fee throws IllegalArgumentException rather than producing a smaller number.
    require(feeMsat >= 0) { "a fee is never negative, got $feeMsat" }
    // Rounds up on any remainder: 1000 msat gives 1 sat, 1001 msat gives 2, and 0 gives 0.
    return feeMsat / 1000 + if (feeMsat % 1000 == 0L) 0 else 1
}

/** The refusal when the fee exceeds the stored cap — the settings sentence,
 *  offering no path past it. */
fun feeCapRefusal(feeMsat: Long, capSats: Long, locale: Locale = Locale.getDefault()): String {
    // Rounding up means a fee of 1,000,001 msat reads as 1,001 sats, never below what the provider
    // takes.
    val fee = satsFormatted(feeSatsRoundedUp(feeMsat), locale)
    val cap = satsFormatted(capSats, locale)
    return "the provider wants $fee sats to open your lane — above your $cap-sat cap (Settings → Spending)"
}

/** The code to show: the address alone, or with the lightning invoice folded in. */
fun unifiedCode(chainAddress: String?, lightning: String?): String? =
    when {
        // Without an address there is no code at all, even when a lightning invoice exists.
        chainAddress == null -> null
        // With no invoice, the code carries the address alone, with no amount.
        lightning == null -> "bitcoin:$chainAddress"
        else -> "bitcoin:$chainAddress?lightning=$lightning"
    }

/** With a channel, an address and a positive amount, address and invoice share one
 *  request; otherwise the bare invoice. */
fun unifiedRequest(quote: ReceiveQuote, chainAddress: String?, hasChannel: Boolean, amountSats: Long?): String =
    when {
        // The amount joins the shared request only when it is positive; a null or zero amount, a
        // missing address, or no channel all fall back to the bare invoice.
        hasChannel && chainAddress != null && amountSats != null && amountSats > 0 ->
            "bitcoin:$chainAddress?amount=${btcFormatted(amountSats)}&lightning=${quote.invoice}"
        else -> quote.invoice
    }

// ── The celebration ───────────────────────────────────────────────────────

fun celebrationHeadline(paidMsat: Long, locale: Locale = Locale.getDefault()): String = "received ${satsFormatted(paidMsat / 1000, locale)} sats"

fun celebrationSkimLine(paidMsat: Long, skimMsat: Long, locale: Locale = Locale.getDefault()): String? {
    // A zero or negative skim gets no line at all.
    if (skimMsat <= 0) return null
    // Paid and skim are summed before dividing, so 1500 + 1500 msat reads as 3 sats sent, where
    // dividing each first would give 1 + 1.
    return "The provider kept ${satsFormatted(feeSatsRoundedUp(skimMsat), locale)} sats for the lane — ${satsFormatted((paidMsat + skimMsat) / 1000, locale)} sats were sent."
}
