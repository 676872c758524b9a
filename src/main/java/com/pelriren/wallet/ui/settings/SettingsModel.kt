package com.pelriren.wallet.ui.settings

import java.util.Currency
import java.util.Locale

const val SEED_REVEAL_LOCKED =
    "Seeing your words again asks this phone's own lock first — fingerprint, face, or its passcode."

const val SEED_REVEAL_OWED =
    "Seeing your words again needs this phone's own lock — fingerprint, face, or its passcode — " +
        "and this build can't ask for it yet. Your words stay hidden until it can."

/** The settings page's write-failure text, public and named so the page
 *  and its tests share the exact wording. */
const val SETTINGS_WRITE_FAILED =
    "this phone couldn't save that setting — it may reset at the next launch"

/** The fixed fiat menu. */
val FIAT_CHOICES = listOf("USD", "EUR", "GBP", "TRY", "JPY", "CHF", "CAD", "AUD")

/**
 * The currency code the locale reports, or "USD" when the locale has no
 * currency or `Currency.getInstance` rejects it.
 */
fun automaticCurrencyCode(locale: Locale = Locale.getDefault()): String {
    // A locale with no currency gives null, and an unsupported country code throws; both end up
    // null here.
    val coded = try {
        Currency.getInstance(locale)?.currencyCode
    } catch (_: IllegalArgumentException) {
        // Thrown when the locale's country code is not a supported one.
        null
    }
    // The fallback is in FIAT_CHOICES, but a locale's own code may not be.
    return coded ?: "USD"
}
