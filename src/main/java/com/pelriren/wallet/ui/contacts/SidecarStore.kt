package com.pelriren.wallet.ui.contacts

import com.pelriren.money.sanitizedNote

// Plain-language reasons shown when the sidecar refuses.
const val SIDECAR_UNREADABLE_SENTENCE =
    "this phone's payment-notes file could not be read, so it was left untouched " +
        "— names and notes are unavailable until it is fixed; your money is not in " +
        "this file and is not affected"

/**
 * Tells the user to update rather than fix, and that nothing was changed or lost.
 */
const val SIDECAR_NEWER_SCHEMA_SENTENCE =
    "this phone's payment notes were written by a newer pelriren than this one " +
        "— update the app to read them; nothing was changed or lost"

/** The keystore refused to open the sidecar key. */
const val SIDECAR_SEALED_KEY_REFUSED_SENTENCE =
    "this phone's secure keystore wouldn't open the key that guards its payment notes, " +
        "so they were left untouched — names and notes are unavailable until it answers; " +
        "your money is not in this file and is not affected"

/**
 * Unlike the read refusals, this follows a failed save. It points at free space and a retry, and
 * says nothing was kept.
 */
const val SIDECAR_WRITE_FAILED_SENTENCE =
    "this phone could not save that to its payment-notes file, so nothing was kept " +
        "— check the phone's free space and try again; no payment was affected"

/** The old sidecar file could not be erased: nothing erased. */
const val SIDECAR_ERASE_REFUSED_SENTENCE =
    "this phone wouldn't let go of the old wallet's payment-notes file " +
        "— nothing was erased; try again"

/** The move into the sealed file could not land: the old file is left as found. */
const val SIDECAR_MIGRATION_REFUSED_SENTENCE =
    "this phone's payment notes could not be moved into their sealed file, so the old " +
        "file was left exactly as it was — names and notes are unavailable until the " +
        "move succeeds; your money is not in this file and is not affected"

/** Upper bound on a stored display name. */
const val DISPLAY_NAME_MAX = 40

/** Sanitize a display name for storage and rendering, bounded to [DISPLAY_NAME_MAX]. */
fun sanitizedDisplayName(name: String): String = sanitizedNote(name, DISPLAY_NAME_MAX)

/** The display sanitization alone, without the name width cap, for any value shown. */
fun displaySafe(s: String): String = sanitizedNote(s, Int.MAX_VALUE)

/**
 * The app-private sidecar holding the user's payment notes, counterparty names and the
 * code each payment was pinned to.
 */
interface SidecarStore {
    // Null when no note is stored. A note that sanitizes to empty clears it, so a stored note is
    // never empty.
    suspend fun localNote(paymentKey: String): String?

    /** A note that sanitizes to empty clears it. */
    suspend fun rememberLocalNote(paymentKey: String, note: String)

    /** The code this phone pinned for a payment, if any — the Connections screen groups
     * history by it. */
    suspend fun counterpartyId(paymentKey: String): String?

    /** First pin wins: once a payment is recorded as going to a code, it stays that way. */
    suspend fun rememberCounterparty(paymentKey: String, counterpartyId: String)

    // Keyed by counterparty code, not payment key, so one name covers every payment pinned to that
    // code. Null when the user never named it.
    suspend fun displayName(counterpartyId: String): String?

    /** A name that sanitizes to empty clears it. Stored via [sanitizedDisplayName]. */
    suspend fun rememberDisplayName(counterpartyId: String, name: String)

    /** Everything in one read — the shape the Connections screen groups from. */
    suspend fun snapshot(): SidecarSnapshot
}
