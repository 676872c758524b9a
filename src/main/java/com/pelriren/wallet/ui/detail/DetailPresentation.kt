/*
 * Builds the payment detail screen's content from a Payment plus locally held context (note,
 * counterparty, unit choice, chain tip, clock, locale, zone, rates) into one PaymentDetailDisplay.
 * Rows are appended in a fixed order that the screen shows as given: lane fee, expiry, type,
 * status, recipient, time, chain confirmations, failure reason, payer message, own note.
 * Identifier blocks follow the same pattern: recipient code, proof id, preimage. The current time
 * and tip height are passed in rather than read here, so one call yields one consistent snapshot.
 */
package com.pelriren.wallet.ui.detail

import com.pelriren.money.BtcRates
import com.pelriren.money.amountDisplay
import com.pelriren.money.requestTimeLeft
import com.pelriren.money.satsFormatted
import com.pelriren.money.sanitizedNote
import com.pelriren.money.chunked4
import com.pelriren.wallet.engine.InvoiceLifetime
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import com.pelriren.wallet.ui.contacts.displaySafe
import com.pelriren.wallet.ui.home.fiatQuoteToday
import com.pelriren.wallet.ui.home.humanStatus
import com.pelriren.wallet.ui.home.kindWord
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Used once the counted confirmations reach six; lower counts show the bare number.
 */
internal const val CONFIRMATIONS_SETTLED: String = "6+ — settled"

internal const val ADD_NOTE_DOOR: String = "Add a note…"

internal const val EXPIRED_WHY_SENTENCE: String =
    "the request expired before it was paid"

internal const val NOTE_CAPTION_SENTENCE: String =
    "Your note about this payment — the network never says who sent what, and this never leaves your phone."

internal fun paymentDetailDisplay(
    p: Payment,
    localNote: String?,
    counterpartyId: String?,
    counterpartyName: String?,
    btcUnit: Boolean,
    tipHeight: Int?,
    nowEpochSeconds: Long,
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
    rates: BtcRates? = null,
    fiatCode: String = "USD",
): PaymentDetailDisplay {
    val statusText = humanStatus(p)

    // A lane fee is shown only for inbound payments with a positive skimmed amount; zero or null
    // skims produce no fee row and no footnote.
    var lanePrivacyFeeLabel: String? = null
    val skimmedLocal = p.skimmedMsat
    if (skimmedLocal != null && skimmedLocal > 0L && p.inbound) {
        lanePrivacyFeeLabel = feeText(skimmedLocal, locale)
    }

    val rowsList = mutableListOf<DetailRow>()

    if (lanePrivacyFeeLabel != null) {
        // The fee row goes first. Its asterisk points at LANE_FEE_FOOTNOTE, shown when
        // laneFeeFootnote is true.
        rowsList.add(DetailRow("Lane fee*", "−$lanePrivacyFeeLabel"))
    }

    var linkStatusLabel: String? = null
    if (p.inbound && p.status == PaymentStatus.Pending && p.kind == PaymentKind.Bolt11) {
        // Age is clamped at zero, so a timestamp ahead of the clock counts as brand new and shows
        // the full lifetime left.
        val ageLocal = (nowEpochSeconds - p.unixTimestamp).let { a -> if (a > 0L) a else 0L }
        // Once the age reaches InvoiceLifetime.seconds, the countdown gives way to "any moment
        // now" instead of going negative.
        linkStatusLabel = if (ageLocal < InvoiceLifetime.seconds) {
            "in " + requestTimeLeft(InvoiceLifetime.seconds - ageLocal) + " — unpaid requests end quietly"
        } else {
            "any moment now"
        }
        rowsList.add(DetailRow("Expires", linkStatusLabel))
    }

    rowsList.add(
        DetailRow(
            label = "Type",
            value = if (p.kind == PaymentKind.Onchain) {
                "On-chain"
            } else {
                "Lightning · " + kindWord(p.kind)
            },
        )
    )

    // Failed and Expired are tested first, so they stay Error even if the status text reads "sent"
    // or "received".
    val statusTone = when {
        p.status == PaymentStatus.Failed || p.status == PaymentStatus.Expired -> DetailTone.Error
        statusText == "sent" || statusText == "received" ||
            p.status == PaymentStatus.Succeeded -> DetailTone.Good
        else -> DetailTone.Neutral
    }
    rowsList.add(DetailRow("Status", statusText, statusTone))

    // A "To" row appears only for outgoing payments whose counterparty has a known name.
    if (!p.inbound) {
        counterpartyName
            ?.let { rowsList.add(DetailRow("To", it)) }
    }
    rowsList.add(
        DetailRow(
            label = "When",
            value = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.MEDIUM)
                .withLocale(locale)
                .format(Instant.ofEpochSecond(p.unixTimestamp).atZone(zone)),
        )
    )

    if (p.kind == PaymentKind.Onchain) {
        val conf = p.confirmedHeight
        if (conf == null) {
            rowsList.add(DetailRow("Confirmations", CONFIRMATIONS_NONE))
        } else {
            rowsList.add(DetailRow("Confirmed in block", conf.toString()))
            // The count includes the confirming block itself: with tip 100 and block 98, n is 3. A
            // tip below the block, or no tip, falls to the can't-count text.
            if (tipHeight != null && tipHeight >= conf) {
                val n = tipHeight - conf + 1
                rowsList.add(DetailRow("Confirmations", if (n >= 6) CONFIRMATIONS_SETTLED else n.toString()))
            } else {
                rowsList.add(DetailRow("Confirmations", CONFIRMATIONS_TIP_UNKNOWN))
            }
        }
    }

    if (p.status == PaymentStatus.Expired) {
        rowsList.add(
            DetailRow(
                "Why",
                EXPIRED_WHY_SENTENCE,
                DetailTone.Error,
            )
        )
    } else if (p.status == PaymentStatus.Failed) {
        rowsList.add(
            DetailRow(
                "Why",
                FAILED_WHY_FALLBACK,
                DetailTone.Error,
            )
        )
    }

    // Messages that are empty after sanitizedNote get no row and leave messageText null.
    val messageText = p.payerNote?.let { sanitizedNote(it, 300) }
        ?.takeIf { it.isNotEmpty() }
        ?.also { rowsList.add(DetailRow("Message", it)) }

    // Hide the local note when it repeats the payer's message.
    val yourNoteText = localNote?.takeIf { it.isNotEmpty() && it != messageText }
        ?.also { rowsList.add(DetailRow("Note", it)) }

    val identifierBlocks = mutableListOf<IdentifierBlock>()

    // Without a name there is no "To" row, so this block takes the "To" label; with a name it
    // becomes "Receiving code".
    if (!p.inbound && counterpartyId != null) {
        identifierBlocks.add(
            identifierBlock(
                label = if (counterpartyName == null) "To" else "Receiving code",
                raw = counterpartyId,
            )
        )
    }

    // Prefers the chain transaction id and falls back to the payment key when txid is null.
    val proofId = p.txid ?: p.key
    identifierBlocks.add(
        identifierBlock(
            label = if (p.kind == PaymentKind.Onchain) "Transaction id" else "Payment id",
            raw = proofId,
        )
    )

    // An empty or blank preimage adds no proof block.
    p.preimage?.takeIf { it.isNotBlank() }?.let {
        identifierBlocks.add(identifierBlock("Proof of payment", it))
    }

    return PaymentDetailDisplay(
        inbound = p.inbound,
        headline = p.amountMsat?.let {
            (if (p.inbound) "+" else "−") +
                amountDisplay(it / 1000, btcUnit, locale)
        },
        headlineGood = statusText == "received",
        rows = rowsList,
        identifiers = identifierBlocks,
        amountSats = p.amountMsat?.let { it / 1000 },
        fiatLine = p.amountMsat?.let { fiatQuoteToday(rates, it / 1000, fiatCode) },
        hasNote = yourNoteText != null || localNote?.isNotEmpty() == true,
        senderPrivacyLine = p.inbound && p.kind != PaymentKind.Onchain,
        laneFeeFootnote = lanePrivacyFeeLabel != null,
        removeOffered = p.status == PaymentStatus.Failed,
    )
}

/**
 * The display text goes through displaySafe and chunked4, while copy keeps the raw string
 * unchanged.
 */
private fun identifierBlock(label: String, raw: String): IdentifierBlock =
    IdentifierBlock(
        label = label,
        display = chunked4(displaySafe(raw)),
        copy = raw,
    )

/**
 * Whole sats use the locale's grouping, so 2,000 msat gives satsFormatted(2) plus " sats". Any
 * other amount keeps three decimals under Locale.ROOT, so the decimal mark is always a dot: 1,500
 * msat gives "1.500 sats".
 */
internal fun feeText(
    msat: Long,
    locale: Locale = Locale.getDefault(),
): String =
    if (msat % 1_000L == 0L) {
        satsFormatted(msat / 1_000L, locale) + " sats"
    } else {
        String.format(Locale.ROOT, "%.3f sats", msat.toDouble() / 1000.0)
    }

internal const val EDIT_NOTE_DOOR = "Edit note…"
internal const val NOTE_TITLE = "Your note"
internal const val NOTE_PROMPT =
    "who or what this was — only you see it"

internal const val FAILED_WHY_FALLBACK = "reason not recorded for this payment"

internal const val REMOVE_BUTTON_LABEL: String = "Forget this failed payment"
internal const val LANE_FEE_FOOTNOTE: String =
    "* kept by the channel service for stretching your lane to fit this payment"
internal const val SENDER_PRIVACY_SENTENCE: String =
    "Lightning protects sender privacy — payments don't carry the sender's identity. Named senders arrive with pay-by-name."

/**
 * Paired with removeOffered, which is true only for Failed payments.
 */
internal const val REMOVE_EXPLANATION: String =
    "Forgetting clears this failed record on this phone so the same request can be paid again. No money moved, and none moves now — only a failed payment can be forgotten."

internal const val REMOVE_ARM_LABEL: String =
    "I want to forget this payment."

internal const val CONFIRMATIONS_NONE = "none yet — waiting for a block"

internal const val CONFIRMATIONS_TIP_UNKNOWN =
    "in a block — this phone can't reach the chain right now to count them"
