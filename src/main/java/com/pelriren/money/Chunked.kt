package com.pelriren.money

/**
 * Pure display and input formatters for payment strings, JVM-testable without
 * Android.
 */

/**
 * Group a payment string in fours for comfortable scanning: "lnbc50u1pwjvf" becomes
 * "lnbc 50u1 pwjv f". No-op-ish for short strings (≤4 chars → one chunk),
 * never throws on empty or sub-4 input. The joined result is LTR-isolated so it
 * keeps reading left-to-right inside RTL UI.
 */
fun chunked4(s: String): String = ltrIsolate(s.chunked(4).joinToString(" "))

/**
 * Same grouping as chunked4 but not isolated, so a caller can join several grouped pieces and
 * isolate the whole result once.
 */
private fun groupsOfFour(s: String): String = s.chunked(4).joinToString(" ")

private fun railDots(lightning: Boolean): String = if (lightning) "......" else "..."

/**
 * Mid-truncation without grouping: first [head] chars + rail + last [tail] chars.
 * Strings no longer than head+tail+1 show in full. LTR-isolated.
 */
fun midTruncated(s: String, head: Int = 10, tail: Int = 10, lightning: Boolean = false): String =
    ltrIsolate(if (s.length > head + tail + 1) s.take(head) + railDots(lightning) + s.takeLast(tail) else s)

/**
 * Mid-truncation fingerprint: first [head] chars + "..." + last [tail] chars, grouped in
 * fours on each side so it stays scannable. [lightning] uses a wider rail. Strings no
 * longer than head+tail+1 show in full (still grouped). The whole thing is LTR-isolated.
 */
fun groupedFingerprint(s: String, head: Int = 10, tail: Int = 10, lightning: Boolean = false): String {
    val rail = if (lightning) "......" else "..."
    // Truncation needs at least head+tail+2 chars. With the defaults, a 21-char string shows whole
    // and a 22-char string becomes 10 + rail + 10.
    val out = if (s.length > head + tail + 1) {
        val left = groupsOfFour(s.take(head))
        // Each side is grouped from its own first char, so a short group can fall on the inner
        // side. With head 10 the left reads "abcd efgh ij".
        val right = groupsOfFour(s.takeLast(tail))
        "$left $rail $right"
    } else {
        groupsOfFour(s)
    }
    // Isolate after joining, so the rail and the spaces stay inside the same left-to-right run as
    // the groups.
    return ltrIsolate(out)
}

/**
 * How a transaction id renders as a <b>button label</b> — chunked-in-fours when
 * [grouped], else the compact mid-truncated fingerprint.
 */
fun idDisplay(s: String, grouped: Boolean, lightning: Boolean = false): String =
    if (grouped) chunked4(s) else groupedFingerprint(s, lightning = lightning)

/**
 * Insert zero-width spaces between any two code points so an unbreakable run can
 * still wrap at the available width. Surrogate pairs are never split.
 * LTR-isolated like the rest of the strip.
 */
fun charWrappable(s: String): String = ltrIsolate(codePointStrings(s).joinToString("\u200B"))

/**
 * Untrusted note text made single-line: control, format and surrogate code points are
 * dropped, whitespace runs (including line and paragraph separators) collapse to one
 * space, the result is trimmed and capped at [max] code points.
 */
fun sanitizedNote(s: String, max: Int = 120): String {
    val filtered = buildString(s.length) {
        var i = 0
        while (i < s.length) {
            // A lone surrogate comes back as its own char with type SURROGATE and is dropped. A
            // valid pair is read as one supplementary code point and kept.
            val cp = s.codePointAt(i)
            val type = Character.getType(cp)
            // CONTROL includes tab and line feed, so those are removed here and never reach the
            // whitespace collapse below. FORMAT covers bidi overrides and zero-width characters.
            val strippable = type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt() ||
                type == Character.SURROGATE.toInt()
            if (!strippable) appendCodePoint(cp)
            i += Character.charCount(cp)
        }
    }
    val squished = WHITESPACE_RUN.replace(filtered, " ").trim()
    return takeCodePoints(squished, max)
}

/**
 * Java's \s matches only ASCII whitespace, so no-break and other Unicode spaces, NEL and the line
 * and paragraph separators are listed explicitly.
 */
private val WHITESPACE_RUN = Regex("[\\s\\p{Zs}\\u0085\\u2028\\u2029]+")

/** Splits into whole code points — never strands half a surrogate pair. */
private fun codePointStrings(raw: String): List<String> = buildList(raw.length) {
    var i = 0
    while (i < raw.length) {
        val n = Character.charCount(raw.codePointAt(i))
        add(raw.substring(i, i + n))
        i += n
    }
}

/** Caps at [max] whole code points. */
private fun takeCodePoints(s: String, max: Int): String {
    // A string's char length is never less than its code point count, so a length within max skips
    // the count.
    if (s.length <= max || s.codePointCount(0, s.length) <= max) return s
    // offsetByCodePoints steps over whole pairs, so the cut never splits one.
    return s.substring(0, s.offsetByCodePoints(0, max))
}

/**
 * The sanitizer behind the money input: keeps digits only, and with [decimals] also
 * '.' and ','. Only the FIRST '.' / ',' survives as the decimal point; everything
 * after it keeps digits only, so a mid-typed "12." survives between keystrokes.
 * Never throws.
 */
fun moneyInputFiltered(new: String, decimals: Boolean = false): String {
    // isDigit accepts any Unicode decimal digit, not just ASCII 0-9.
    val kept = new.filter { it.isDigit() || (decimals && (it == '.' || it == ',')) }
    if (!decimals) return kept
    // The first '.' or ',' is the separator: "1,2.3" becomes "1,23" and "12." stays "12.".
    val sep = kept.indexOfFirst { !it.isDigit() }
    if (sep < 0) return kept
    return kept.substring(0, sep + 1) +
        kept.substring(sep + 1).filter { it.isDigit() }
}
