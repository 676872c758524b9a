package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.money.satsFormatted
import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedPath
import com.pelriren.wallet.engine.SeedReading
import com.pelriren.wallet.engine.SeedSweepQuote

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * A human label for one layout's script kind, so no screen shows a bare value ("taproot").
 *
 *   "taproot" -> "Taproot (BIP86)"
 *   "wrapped-segwit" -> "Wrapped segwit (BIP49)"
 */
fun seedPathKind(p: SeedPath): String = when (p.scriptKind) {
    "taproot" -> "Taproot (BIP86)"
    "native-segwit" -> "Native segwit (BIP84)"
    "wrapped-segwit" -> "Wrapped segwit (BIP49)"
    "legacy" -> "Legacy (BIP44)"
    else -> p.scriptKind
}

/**
 * Plain words for how the input was read, so the user can tell whether it was understood as meant.
 * Unknown tags are shown as they are.
 */
fun seedReadingDescription(r: SeedReading): String {
    // Only an explicit false reads as test networks; null counts as mainnet.
    val net = if (r.mainnet != false) "mainnet" else "test networks"
    // A missing word count shows as 0 for "words" but 24 for "hex-entropy", because 32 bytes of
    // entropy is the 24-word size.
    return when (r.tag) {
        "words" -> "${r.wordCount ?: 0} recovery words (BIP39)"
        "hex-seed" -> "64 hex bytes as a BIP32 wallet seed — its whole tree of addresses"
        "xprv" -> "an extended private key ($net) — its whole tree of addresses"
        "hex-entropy" -> "32 hex bytes as seed entropy — the same as ${r.wordCount ?: 24} recovery words"
        "hex-key" -> "32 hex bytes as one bare private key"
        "wif" -> "a single key (WIF, ${if (r.compressed != false) "modern" else "old uncompressed"} kind, $net)"
        else -> r.tag
    }
}

/** The item's time (in seconds) as a medium-style date in [locale], or "unconfirmed" when it has none. */
fun seedHistoryWhen(item: SeedHistoryItem, locale: Locale = Locale.getDefault()): String =
    item.time?.let {
        // The time is in seconds and Date takes milliseconds, so 1_700_000_000 becomes
        // 1_700_000_000_000.
        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(it * 1000))
    } ?: "unconfirmed"

/** The net change, plainly: "+120 000 sats" / "−120 000 sats". */
fun seedHistoryDelta(item: SeedHistoryItem, locale: Locale = Locale.getDefault()): String {
    // Zero counts as "+". The minus is U+2212, not a hyphen.
    val sign = if (item.deltaSats >= 0) "+" else "\u2212"
    // abs(Long.MIN_VALUE) overflows, so that one value is shown as Long.MAX_VALUE
    val mag = if (item.deltaSats == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(item.deltaSats)
    return "$sign${satsFormatted(mag, locale)} sats"
}

// ── Sweep-sheet wording ─────────────────────────

/** Every coin that could be swept is still immature. */
const val SWEEP_ALL_IMMATURE_HINT =
    "nothing to sign yet — every coin here is freshly mined and still locked"

/** The chain changed during review; fresh figures are shown. */
const val SWEEP_CHAIN_MOVED_REQUOTE_NOTICE =
    "the chain moved while you were reviewing — nothing was signed, and these are fresh figures"

/** There is no quote to confirm. */
const val SWEEP_FIGURES_MISSING_SENTENCE =
    "the sweep's figures aren't here to confirm — try again for a fresh quote"

/** The quote was refused with a blank reason. */
const val SWEEP_REFUSED_WITHOUT_WORDS_SENTENCE =
    "this sweep can't be signed, and no reason came back — nothing has been attempted"

/**
 * Why Confirm is blocked for [quote], or `null` when it is signable: a missing quote, an all-immature
 * quote, or the quote's own refusal (a blank refusal gets a stock sentence).
 */
fun sweepConfirmBlockedHint(quote: SeedSweepQuote?): String? = when {
    // A missing quote blocks Confirm here, while sweepOfferRefusal treats a missing quote as no
    // block at all.
    quote == null -> SWEEP_FIGURES_MISSING_SENTENCE
    // The all-immature check runs before the refusal check, so a quote with no mature coins gets
    // the locked hint even if it also carries a refusal. Zero mature and zero immature falls
    // through.
    quote.utxoCount <= 0 && quote.immatureCount > 0 -> SWEEP_ALL_IMMATURE_HINT
    // An empty or whitespace-only refusal still blocks, but gets the stock sentence so no blank
    // reason is shown.
    quote.refusal != null -> quote.refusal.ifBlank { SWEEP_REFUSED_WITHOUT_WORDS_SENTENCE }
    else -> null
}

/**
 * Why a sweep can't be offered for [freshQuote], or `null` when nothing blocks it. A missing quote
 * yields `null` here; otherwise this is [sweepConfirmBlockedHint].
 */
fun sweepOfferRefusal(freshQuote: SeedSweepQuote?): String? =
    if (freshQuote == null) null else sweepConfirmBlockedHint(freshQuote)

/** A sweep is offered when something sweepable was shown and [sweepOfferRefusal] finds no refusal. */
fun canOfferSweep(shownSweepableSats: Long, freshQuote: SeedSweepQuote?): Boolean =
    shownSweepableSats > 0 && sweepOfferRefusal(freshQuote) == null

/** The sentence shown when the scan ran out of time after [deadlineSecs] seconds, depending on how
 *  many layouts had shown history ([foundFamilies], null when nothing had come in). */
fun seedScanTimedOutSentence(foundFamilies: Int?, deadlineSecs: Long): String = when {
    // Null means no answer arrived at all, while 0 means every layout answered with no history.
    // The two get different sentences.
    foundFamilies == null ->
        "The service that reads the blockchain for this scan didn't answer within $deadlineSecs seconds. Nothing was found before the clock ran out."
    foundFamilies == 0 ->
        "The four layouts were checked and none held history, but the look couldn't finish within $deadlineSecs seconds."
    else ->
        "History turned up on $foundFamilies of the four layouts before the clock ran out at $deadlineSecs seconds — the full read didn't finish."
}
