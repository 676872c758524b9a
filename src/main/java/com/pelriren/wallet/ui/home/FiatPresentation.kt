package com.pelriren.wallet.ui.home

import com.pelriren.money.BtcRates
import com.pelriren.money.fiatDisplay
import com.pelriren.wallet.ui.settings.automaticCurrencyCode
import java.util.Locale

/**
 * Fiat whispers: pure helpers that quote sat amounts through [BtcRates].
 * Nothing here is stored; quotes are computed when read.
 */

/** Fallback quote currency when the preferred code has no rate. */
internal const val FIAT_FALLBACK_CODE = "USD"

/**
 * Display currency for fiat whispers. A non-blank [override] wins;
 * otherwise [automaticCurrencyCode] for the [locale].
 */
fun fiatCodeFor(override: String, locale: Locale): String {
    // Whitespace-only counts as blank: " EUR " quotes in EUR, while "  " falls back to the
    // locale's code.
    val trimmed = override.trim()
    return if (trimmed.isNotEmpty()) trimmed else automaticCurrencyCode(locale)
}

/**
 * The fiat code actually used for the quote: [code] if the rates
 * carry it, else a loaded USD rate, else null (no rates loaded).
 */
fun quotableCode(rates: BtcRates?, code: String): String? {
    if (rates == null) return null
    if (rates.supports(code)) return code
    // Labels use this returned code, so a fallback quote is shown as USD rather than the preferred
    // currency.
    if (rates.supports(FIAT_FALLBACK_CODE)) return FIAT_FALLBACK_CODE
    return null
}

/**
 * Quote for an amount. An absent table or an uncarried code means
 * "no quote" (null).
 */
fun fiatQuote(rates: BtcRates?, sats: Long, code: String): String? {
    val quoteCode = quotableCode(rates, code) ?: return null
    // A non-null quoteCode implies rates are loaded; a null from fiatForSats also means no quote.
    val fiat = rates?.fiatForSats(sats, quoteCode) ?: return null
    return fiatDisplay(fiat, quoteCode)
}

/**
 * [fiatQuote] with a " today" suffix, since the value moves with the
 * rates. Null when no quote is available.
 */
fun fiatQuoteToday(rates: BtcRates?, sats: Long, code: String): String? =
    fiatQuote(rates, sats, code)?.let { "$it today" }

/**
 * Home balance whisper: the quote of the total sats through
 * [fiatQuote]. Only positive balances are quoted.
 */
fun balanceWhisper(
    rates: BtcRates?,
    totalSats: Long,
    code: String,
): String? = if (totalSats > 0) fiatQuote(rates, totalSats, code) else null
