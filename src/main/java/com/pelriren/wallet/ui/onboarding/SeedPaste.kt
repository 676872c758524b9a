package com.pelriren.wallet.ui.onboarding

/**
 * Seed-phrase paste hygiene.
 *
 * Pasted phrases may keep their numbering (`1. word`), their own line breaks and typographic
 * separators (NBSP, figure space, narrow NBSP); this strips that noise into a single
 * space-separated, lowercase phrase.
 */

/** BIP-39 mnemonic lengths accepted by [seedCountValid]. */
val VALID_SEED_WORD_COUNTS = setOf(12, 15, 18, 21, 24)
fun normalizeSeedPaste(raw: String): String =
    raw.split { it.isSeedSeparator() }.mapNotNull { it.cleanToken() }.joinToString(" ")
fun seedWordCount(raw: String): Int {
    val normalized = normalizeSeedPaste(raw)
    // Normalized text has single spaces and no edge spaces, so spaces plus one equals words.
    return if (normalized.isEmpty()) 0 else normalized.count { it == ' ' } + 1
}

fun seedCountValid(raw: String): Boolean = seedWordCount(raw) in VALID_SEED_WORD_COUNTS

/** Whitespace plus the no-break spaces U+00A0, U+2007 and U+202F. */
private fun Char.isSeedSeparator(): Boolean =
    isWhitespace() || this == '\u00A0' || this == '\u2007' || this == '\u202F'

/** Split on every char matching [predicate], dropping empty segments - a Kotlin `split` stand-in. */
private fun String.split(predicate: (Char) -> Boolean): List<String> = buildList {
    val current = StringBuilder()
    fun flush() {
        if (current.isNotEmpty()) {
            add(current.toString())
            current.clear()
        }
    }
    for (ch in this@split) {
        if (predicate(ch)) flush() else current.append(ch)
    }
    // Emits the last token, which has no trailing separator.
    flush()
}

/**
 * Reduce one pasted token to a lowercase word, or null when no letter survives.
 *
 * Surrounding punctuation is trimmed and leading numbering (`1. word`, `(3) word`, `12) word`)
 * is stripped: first the leading digits, then anything up to the next letter or digit.
 */
private fun String.cleanToken(): String? {
    val core = trim { !it.isLetterOrDigit() }
    // For example, "12)abandon" becomes "abandon", and a lone "3." trims to "3", then loses its
    // digits and ends up empty.
    val digitsStripped = core.dropWhile { it.isDigit() }.dropWhile { !it.isLetterOrDigit() }
    // A token with no letter returns null, so bare numbers are dropped rather than counted as
    // words.
    return digitsStripped.takeIf { token -> token.any { it.isLetter() } }?.lowercase()
}
