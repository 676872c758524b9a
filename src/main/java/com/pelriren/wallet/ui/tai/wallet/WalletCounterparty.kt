package com.pelriren.wallet.ui.tai.wallet

import java.text.Normalizer
import java.util.Locale

/**
 * Local counterparty labels for receipt payments, used for grouping and labels on the device.
 */
object WalletCounterparty {
    /** Trim, Unicode NFC, and lowercase (ROOT) — the shared match normalization. */
    fun fold(s: String): String =
        Normalizer.normalize(s.trim(), Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /**
     * Map payment key → contact label via a priority ladder: the key's sent-to offer matching a
     * contact's offer, else its stored label (replaced by the contact name it matches), else an
     * owner note naming a contact. Matching is exact under [fold]; there is no fuzzy matching.
     *
     * @param contacts saved favorites, in order (first offer/name wins on collision)
     * @param sentTo payment key → offer
     * @param sentToLabels payment key → stored counterparty label
     * @param ownerNotes payment key → note
     */
    fun index(
        payments: List<WalletPaymentRecord>,
        contacts: List<WalletContact>,
        sentTo: Map<String, String>,
        sentToLabels: Map<String, String>,
        ownerNotes: Map<String, String>,
    ): Map<String, String> {
        val byOffer = linkedMapOf<String, String>()
        val byName = linkedMapOf<String, String>()
        for (c in contacts) {
            val offer = c.offer
            val name = c.name.trim()
            // A contact with a blank name or an empty offer is never indexed. Names are trimmed
            // here, and offers are trimmed only inside fold.
            if (name.isEmpty() || offer.isEmpty()) continue
            // putIfAbsent keeps the first contact for a folded offer or name, as the contacts
            // order promises.
            byOffer.putIfAbsent(fold(offer), name)
            byName.putIfAbsent(fold(name), name)
        }
        val out = linkedMapOf<String, String>()
        for (p in payments) {
            val nodeOffer = sentTo[p.key]
            // An offer match wins over any stored label or note for the same key.
            val fromNode = nodeOffer?.let { byOffer[fold(it)] }
            if (fromNode != null) {
                out[p.key] = fromNode
                continue
            }
            // A blank or whitespace-only stored label counts as missing and falls through to the
            // note.
            val stored = sentToLabels[p.key]?.trim()
            if (!stored.isNullOrEmpty()) {
                val contact = byName[fold(stored)]
                // A stored label that matches a contact shows the contact's spelling. Otherwise
                // the trimmed label is kept as is.
                out[p.key] = if (contact != null) contact else stored
                continue
            }
            val fromNote = ownerNotes[p.key]?.let { byName[fold(it)] }
            // A key with no match at any step gets no entry, so the result can hold fewer keys
            // than payments.
            if (fromNote != null) out[p.key] = fromNote
        }
        return out
    }
}
