package com.pelriren.wallet.ui.contacts

import com.pelriren.money.chunked4
import com.pelriren.money.isolatedNameSpan
import com.pelriren.money.midTruncated
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

const val CONTACTS_TITLE = "Connections"

const val CONTACTS_EMPTY_SENTENCE =
    "no connections — and none needed; the wallet pays any code without them. " +
        "Payments show up here once the wallet has recorded where they went, " +
        "and you can put a name to anyone you recognise."

const val CONTACTS_FOOTER_SENTENCE =
    "Entirely optional — a wallet without connections is exactly as private and capable " +
        "as before. These are your own past payments, grouped by the code each one went to " +
        "and named by you. They are a record, not a rule: this version does not yet pin a " +
        "name to a code, so nothing here decides where a future payment goes — you still read " +
        "the code you are paying, every time. Names live only on this phone and are never sent " +
        "anywhere; on a new phone, your words restore your money, and these names come back " +
        "with a phone backup or you write them again."

fun pinnedCodeSentence(name: String): String =
    "Where your payments to ${isolatedNameSpan(name)} went, recorded on this phone " +
        "at the time each one was sent. It does not steer the next one."

const val PINNED_CODE_HEADER = "The code these payments went to"

const val NICKNAME_PROMPT = "nickname — only you see it"

/** True for a code that reads as a Lightning half: ln1… or a lightning address. */
fun isLightningId(id: String): Boolean {
    val lower = id.lowercase()
    // Matched on a lowercased copy, so "LN1…" counts too; any "@" anywhere is enough to count as
    // an address.
    return lower.startsWith("ln") || lower.contains("@")
}

/**
 * The name a counterparty is shown under: the user's own nickname if they gave one,
 * otherwise a short address as is, or a middle-truncated code.
 */
fun counterpartyTitle(id: String, name: String?): String =
    if (name != null) {
        displaySafe(name)
    } else {
        val safe = displaySafe(id)
        // A short address stays whole: "@" and at most 40 characters after sanitizing. Everything
        // else is middle-truncated, in lightning style when it reads as Lightning.
        if (safe.contains("@") && safe.length <= 40) safe else midTruncated(safe, lightning = isLightningId(safe))
    }

/** The pinned code as shown: whole and chunked. */
fun pinnedCodeDisplay(id: String): String = chunked4(displaySafe(id))

/**
 * Build the screen's payment rows from the wallet's history and the sidecar's mapping.
 * Only payments the sidecar has a code for (by key or by txid) appear. Pure — no I/O —
 * so the grouping and ordering are exactly testable.
 */
fun contactRows(
    history: List<Payment>,
    snapshot: SidecarSnapshot,
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<ContactRow> {
    // Group payments by pinned counterparty code, in first-seen order — the order they
    // appear in `history`.
    val groups = LinkedHashMap<String, MutableList<Payment>>()
    for (p in history) {
        // The payment key is tried before the txid. A payment with neither mapped is skipped by
        // continue, so unpinned history never appears here.
        val id = snapshot.counterparties[p.key] ?: p.txid?.let { snapshot.counterparties[it] } ?: continue
        groups.getOrPut(id) { mutableListOf() }.add(p)
    }

    // A medium date only, no time. The zone decides which calendar day a timestamp near midnight
    // falls on.
    val dateFmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    return groups.map { (id, rawPayments) ->
        val payments = rawPayments.sortedByDescending { it.unixTimestamp }
        val nickname = snapshot.names[id]
        // Only an outgoing, succeeded payment counts as "last paid". A group with only inbound or
        // failed payments gets a count instead, e.g. "3 payments".
        val lastPaid = payments.firstOrNull { !it.inbound && it.status == PaymentStatus.Succeeded }
        val note = when {
            lastPaid != null ->
                "last paid " + dateFmt.format(Instant.ofEpochSecond(lastPaid.unixTimestamp).atZone(zone).toLocalDate())
            payments.size == 1 -> "1 payment"
            else -> "${payments.size} payments"
        }
        ContactRow(
            counterpartyId = id,
            title = counterpartyTitle(id, nickname),
            named = nickname != null,
            subtitle = note,
            payments = payments,
        )
    }.sortedByDescending { it.payments.first().unixTimestamp }
}
