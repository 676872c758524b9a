package com.pelriren.money

import java.text.BreakIterator
import java.util.Locale

/**
 * Bounded cleaning for chat text. Keeps printable text, collapses whitespace
 * runs and strips Unicode control, format and lone surrogate code points;
 * name spans additionally keep ZWNJ/ZWJ/LRM/RLM.
 */
private const val ZWJ_CHAR = '\u200D'

private const val LRM_CP = 0x200E
private const val RLM_CP = 0x200F
private const val ZWNJ_CP = 0x200C
private const val ZWJ_CP = 0x200D
/**
 * Collapses runs of tab, CR, space separators and U+2028/U+2029 to one space. Newline is not in
 * the set, so line breaks survive.
 */
private val HORIZONTAL_RUN = Regex("[\\t\\r\\p{Zs}\\u2028\\u2029]+")
/**
 * This runs after HORIZONTAL_RUN, so a whitespace-only line is at most one space. For example,
 * "a\n \n\n\nb" becomes "a\n\nb", leaving at most one blank line.
 */
private val BLANK_LINE_RUN = Regex("\\n(?: ?\\n)+")

/** Format characters allowed through name sanitisation. */
val NAME_FORMAT_ALLOWLIST: Set<Int> = setOf(ZWNJ_CP, ZWJ_CP, LRM_CP, RLM_CP)

private val LRI_CP = "\u2066".codePointAt(0)
private val RLI_CP = "\u2067".codePointAt(0)
private val FSI_CP = "\u2068".codePointAt(0)
private val PDI_CP = "\u2069".codePointAt(0)
private val ISOLATE_CODE_POINTS = setOf(LRI_CP, RLI_CP, FSI_CP, PDI_CP)

private val EMPTY_FRAME = Regex("[\\u2066\\u2067\\u2068][\\u200C-\\u200F]*\\u2069")

/** Sanitise multi-line chat / message bodies. */
fun sanitizedChatText(s: String, max: Int = 8192): String =
    s.codePoints().toArray().fold(StringBuilder(s.length)) { out, cp ->
        when (cp) {
            '\n'.code -> out.append('\n')
            '\r'.code, '\t'.code -> out.append(' ')
            else -> {
                val type = Character.getType(cp)
                // CR and tab have already become spaces. U+2028/U+2029 are not FORMAT, so they
                // pass here and collapse to a space later.
                if (type == Character.FORMAT.toInt() ||
                    type == Character.CONTROL.toInt() ||
                    type == Character.SURROGATE.toInt()
                ) {
                    // Drop control, format and lone surrogate code points.
                    Unit
                } else {
                    out.appendCodePoint(cp)
                }
            }
        }
        out
    }.toString().replace(HORIZONTAL_RUN, " ")
        .replace(BLANK_LINE_RUN, "\n\n")
        .trim()
        .takeCodePointsChat(max)

/** Single-line variant: newlines become spaces. */
fun sanitizedChatLine(s: String, max: Int = 240): String = sanitizedChatText(s.replace('\n', ' '), max)

/**
 * First-strong isolate (FSI), PDI-closed for a sanitised single line.
 */
fun isolatedChatSpan(span: String, max: Int = 120): String =
    firstStrongIsolate(sanitizedChatLine(span, max))

/**
 * Name discipline: strips directional controls, then like [sanitizedChatLine]
 * but **allowlists** ZWNJ/ZWJ/LRM/RLM and truncates by grapheme clusters.
 * Returns empty when only allowlisted format or whitespace remains.
 */
fun sanitizedNameSpan(s: String, max: Int = 120): String {
    val stripped = stripDirectionalControls(s)
    val body = stripped.codePoints().toArray().fold(StringBuilder(stripped.length)) { out, cp ->
        when (cp) {
            '\n'.code, '\r'.code, '\t'.code -> out.append(' ')
            else -> {
                val type = Character.getType(cp)
                when (type) {
                    // Any other format character, isolates included, is dropped here.
                    Character.FORMAT.toInt() ->
                        if (cp in NAME_FORMAT_ALLOWLIST) out.appendCodePoint(cp)
                    Character.CONTROL.toInt(), Character.SURROGATE.toInt() -> Unit
                    else -> out.appendCodePoint(cp)
                }
                out
            }
        }
    }.toString().replace(HORIZONTAL_RUN, " ").trim().takeGraphemeClusters(max).trim()
    // Truncation can leave trailing whitespace, which is why trim runs twice. A body of only
    // joiners, marks or spaces would show as a blank name. allMatch is also true for an empty
    // body, so both cases return "".
    val onlyAllowlistedFormat = body.codePoints().allMatch {
        it in NAME_FORMAT_ALLOWLIST ||
            Character.isWhitespace(it) ||
            Character.isSpaceChar(it)
    }
    if (onlyAllowlistedFormat) return ""
    return body
}

/** Name-span isolate (FSI), PDI-closed, built from [sanitizedNameSpan]. */
fun isolatedNameSpan(name: String, max: Int = 120): String =
    firstStrongIsolate(sanitizedNameSpan(name, max))

/**
 * Single-line display string: keeps balanced isolates, LRM/RLM only inside an
 * open isolate, and ZWNJ/ZWJ. Truncation counts open isolates toward [max] and
 * backs off to a grapheme boundary; open isolates are closed and empty
 * isolate frames removed.
 */
fun glassLine(s: String, max: Int = 240): String {
    val trusted = s.codePoints().toArray().fold(StringBuilder(s.length)) { out, cp ->
        when (cp) {
            '\n'.code, '\r'.code, '\t'.code -> out.append(' ')
            else -> {
                val type = Character.getType(cp)
                when (type) {
                    Character.FORMAT.toInt() -> {
                        when {
                            // A PDI with no open isolate is dropped, so stray closers never
                            // unbalance the kept text.
                            cp == PDI_CP -> if (openIsolates(out) > 0) out.appendCodePoint(cp)
                            // Opening isolates are always kept. Any still open are closed after
                            // truncation.
                            cp in ISOLATE_CODE_POINTS -> out.appendCodePoint(cp)
                            cp == ZWNJ_CP || cp == ZWJ_CP -> out.appendCodePoint(cp)
                            cp == LRM_CP || cp == RLM_CP ->
                                if (openIsolates(out) > 0) out.appendCodePoint(cp)
                        }
                    }
                    Character.CONTROL.toInt(), Character.SURROGATE.toInt() -> Unit
                    else -> out.appendCodePoint(cp)
                }
                out
            }
        }
    }.toString()
    val out = StringBuilder(trusted.length)
    var i = 0
    var isolateDepth = 0
    var cps = 0
    while (i < trusted.length) {
        val cp = trusted.codePointAt(i)
        val opens = cp == LRI_CP || cp == RLI_CP || cp == FSI_CP
        val closes = cp == PDI_CP
        val nextDepth = isolateDepth + (if (opens) 1 else 0) - (if (closes) 1 else 0)
        // Reserve room for the PDIs needed to close still-open isolates.
        val cost = cps + 1 + nextDepth
        // With max 5, "FSI a b c d" keeps FSI, a, b and c (costs 2 to 5) and stops at d (cost 6).
        // The closing PDI then brings the total to 5.
        if (cost > max) break
        out.appendCodePoint(cp)
        cps++
        i += Character.charCount(cp)
        isolateDepth = nextDepth
    }
    if (i < trusted.length) {
        // out holds trusted's first i chars, so a char offset in trusted is a valid length for
        // out. Depth is recounted because the cut may drop opens or closes.
        val grapheme = graphemeBoundaryAtOrBefore(trusted, i)
        if (grapheme in 1 until i) {
            out.setLength(grapheme)
            isolateDepth = openIsolates(out.toString())
        }
    }
    repeat(isolateDepth) { out.append('\u2069') }
    var result = out.toString()
    // This loops because removing an inner empty frame can empty its parent. "FSI LRI PDI PDI"
    // becomes "FSI PDI", then "".
    while (EMPTY_FRAME.containsMatchIn(result)) {
        result = EMPTY_FRAME.replace(result, "")
    }
    return result
}

/**
 * Truncates to at most [max] code points, backing off to a grapheme boundary
 * when one exists; otherwise cuts by code points and drops trailing ZWNJ/ZWJ.
 */
fun String.takeGraphemeClusters(max: Int): String {
    // A string of at most max chars has at most max code points, so the cheap length check skips
    // counting.
    if (length <= max || codePointCount(0, length) <= max) return this
    val cut = offsetByCodePoints(0, max)
    val grapheme = graphemeBoundaryAtOrBefore(this, cut)
    // Zero means the first cluster alone exceeds max. The fallback cuts by code points without
    // leaving a dangling joiner.
    if (grapheme > 0) return substring(0, grapheme)
    return substring(0, cut).trimEnd('\u200C', '\u200D')
}

/**
 * Markdown-source hygiene: removes control, format (including bidi) and lone
 * surrogate code points while keeping tabs and newlines. CRLF and lone CR are
 * normalized to LF.
 */
fun sanitizedMarkdownSource(s: String, max: Int = 120_000): String {
    val builder = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        when (cp) {
            '\n'.code, '\t'.code -> builder.appendCodePoint(cp)
            // A CR followed by LF is dropped; a lone CR becomes LF.
            '\r'.code -> if (i + 1 >= s.length || s[i + 1] != '\n') builder.append('\n')
            else -> {
                val type = Character.getType(cp)
                when (type) {
                    Character.FORMAT.toInt(),
                    Character.CONTROL.toInt(),
                    Character.SURROGATE.toInt(),
                    -> Unit
                    else -> builder.appendCodePoint(cp)
                }
            }
        }
        i += Character.charCount(cp)
    }
    return builder.toString().takeCodePointsChat(max)
}

/**
 * Best-effort URL host extraction without claiming IDNA equivalence.
 */
fun urlHost(url: String): String? {
    val afterScheme = url.substringAfter("://", "")
    if (afterScheme.isEmpty()) return null
    val beforePathOrQuery = afterScheme.takeWhile { it != '/' && it != '?' && it != '#' }
    return beforePathOrQuery.substringAfterLast('@').substringBefore(':').takeIf { it.isNotEmpty() }
}

fun graphemeBoundaryAtOrBefore(s: CharSequence, offset: Int): Int {
    // Out-of-range offsets are clamped, and 0 and length are returned unchanged.
    if (offset <= 0 || offset >= s.length) return offset.coerceIn(0, s.length)
    val bi = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(s.toString()) }
    var pos = offset
    if (!bi.isBoundary(pos)) pos = bi.preceding(pos)
    // Step back past ZWJ joins, but never across an isolate control.
    while (pos > 0 && !isIsolateControl(s[pos - 1]) &&
        (s[pos - 1] == ZWJ_CHAR || (pos < s.length && s[pos] == ZWJ_CHAR))
    ) {
        pos = bi.preceding(pos)
    }
    return pos.coerceAtLeast(0)
}

private fun isIsolateControl(c: Char): Boolean = c.code in ISOLATE_CODE_POINTS

/**
 * Counts by char, since every isolate control is in the BMP. Unmatched PDIs can make the result
 * negative.
 */
private fun openIsolates(s: CharSequence): Int {
    var depth = 0
    for (ch in s) {
        when (ch.code) {
            LRI_CP, RLI_CP, FSI_CP -> depth++
            PDI_CP -> depth--
        }
    }
    return depth
}

private fun String.takeCodePointsChat(max: Int): String {
    // Cuts at a code-point offset, so a surrogate pair is never split.
    if (length <= max || codePointCount(0, length) <= max) return this
    return substring(0, offsetByCodePoints(0, max))
}
