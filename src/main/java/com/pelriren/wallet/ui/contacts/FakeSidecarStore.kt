package com.pelriren.wallet.ui.contacts

import com.pelriren.money.sanitizedNote

/**
 * An in-memory [SidecarStore]. Every value starts absent, and an unreadable file can be
 * simulated via [refusalSentence].
 */
class FakeSidecarStore : SidecarStore {
    var refusalSentence: String? = null // when set, every call refuses, simulating an unreadable file

    private val notes = LinkedHashMap<String, String>()
    private val names = LinkedHashMap<String, String>()
    private val counterparties = LinkedHashMap<String, String>()

    private fun gate() {
        // Runs before every read and write, so a set refusal leaves every map untouched.
        refusalSentence?.let { throw SidecarRefused(it) }
    }

    override suspend fun localNote(paymentKey: String): String? { gate(); return notes[paymentKey] }

    override suspend fun rememberLocalNote(paymentKey: String, note: String) {
        gate()
        val clean = sanitizedNote(note)
        // A note that sanitizes to empty removes the entry rather than storing "".
        if (clean.isEmpty()) notes.remove(paymentKey) else notes[paymentKey] = clean
    }

    override suspend fun counterpartyId(paymentKey: String): String? { gate(); return counterparties[paymentKey] }

    override suspend fun rememberCounterparty(paymentKey: String, counterpartyId: String) {
        gate()
        // First code pinned wins — a later call must not change where an earlier
        // payment is recorded as going.
        if (counterparties[paymentKey] == null && counterpartyId.isNotBlank()) {
            // A blank code never pins, so a later non-blank code can still land for that payment.
            counterparties[paymentKey] = counterpartyId
        }
    }

    override suspend fun displayName(counterpartyId: String): String? { gate(); return names[counterpartyId] }

    override suspend fun rememberDisplayName(counterpartyId: String, name: String) {
        gate()
        val clean = sanitizedDisplayName(name)
        if (clean.isEmpty()) names.remove(counterpartyId) else names[counterpartyId] = clean
    }

    override suspend fun snapshot(): SidecarSnapshot {
        gate()
        // toMap copies each map, so a snapshot does not change with later writes.
        return SidecarSnapshot(notes.toMap(), names.toMap(), counterparties.toMap())
    }
}
