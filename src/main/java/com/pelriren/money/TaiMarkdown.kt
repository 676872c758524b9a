/*
 * Turns chat Markdown text into block and inline structures. blocks() normalizes line endings and
 * walks the lines once, testing each line in a fixed order: fence, blank, rule, heading, list
 * item, quote, then plain text buffered into a paragraph that is flushed whenever another block
 * starts. Fence remembers an opener's character and length so that only a matching line closes it;
 * endsInsideOpenFence and streamingSplit reuse it to decide whether a partly streamed last line
 * should be held back. inlineRuns parses text within a block recursively, carrying a Style that
 * builds up per nesting level, and merge then fuses neighbouring runs whose styling is equal.
 * Sources longer than MAX_SOURCE_CHARS are not parsed by blocks() or split by streamingSplit.
 */
package com.pelriren.money

import kotlin.math.min

// Markdown parser for chat text. An unclosed code fence becomes a code block
// that runs to the end of the source.
object TaiMarkdown {
    // Longer sources are not parsed: blocks() returns them as one PlainFallback.
    const val MAX_SOURCE_CHARS = 60_000

    /**
     * Splits a streaming Markdown source into the finished lines and a last
     * line that still has unclosed inline markup. Returns null when there is
     * no such tail, the source is empty or too long, or it ends inside an
     * open code fence.
     */
    fun streamingSplit(source: String): Pair<String, String>? {
        if (source.isEmpty() || source.length > MAX_SOURCE_CHARS) return null
        // A source still inside a code fence is never split, whatever its last line holds, because
        // fenced lines are not scanned for inline markup.
        if (endsInsideOpenFence(source)) return null
        val newline = source.lastIndexOf('\n')
        // With no newline the whole source is the tail and the prefix is empty; "a\nb **c" gives
        // tail "b **c".
        val tail = if (newline < 0) source else source.substring(newline + 1)
        if (tail.isEmpty() || !hasUnclosedInlineMarkup(tail)) return null
        // The prefix keeps its trailing newline, so prefix plus tail rebuilds the source exactly,
        // for example "a\n" plus "b **c".
        val prefix = source.substring(0, source.length - tail.length)
        return prefix to tail
    }

    /**
     * Replays fence opening and closing over every line; only a line with the same character and
     * at least the opener's length closes a fence, so a ```` block stays open through a ``` line.
     */
    fun endsInsideOpenFence(source: String): Boolean {
        var openedFrom: Fence? = null
        for (line in source.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            val open = openedFrom
            if (open != null) {
                if (open.closes(line)) openedFrom = null
            } else {
                Fence.opening(line)?.let { openedFrom = it }
            }
        }
        return openedFrom != null
    }

    // Counts inline markers on one line; an odd count or an open link means
    // markup is still unclosed. Backslash-escaped characters are skipped.
    fun hasUnclosedInlineMarkup(line: String): Boolean {
        var backticks = 0
        var bold = 0
        var strike = 0
        var italic = 0
        var lastOpen = -1
        var lastClose = -1

        // Each marker kind is counted separately, and a ** pair counts once as bold and skips its
        // second star: "***a" gives bold 1 and italic 1.
        var i = 0
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i += 1 // Escaped Markdown punctuation renders literally.
                '`' -> backticks += 1
                '*' -> {
                    if (i + 1 < line.length && line[i + 1] == '*') {
                        bold += 1
                        i += 1
                    } else {
                        italic += 1
                    }
                }
                '~' -> if (i + 1 < line.length && line[i + 1] == '~') {
                    // A single ~ is not counted; only ~~ pairs mark strikethrough.
                    strike += 1
                    i += 1
                }
                '[' -> lastOpen = i
                ']' -> lastClose = i
            }
            i += 1
        }

        // Any odd count means an opener still lacks its closer, for example the one backtick in
        // "see `x".
        if (backticks % 2 != 0 || bold % 2 != 0 || strike % 2 != 0 || italic % 2 != 0) return true
        // A [ after the last ] is an unfinished link label, as in "read [the".
        if (lastOpen >= 0 && lastClose < lastOpen) return true
        val urlStart = line.lastIndexOf("](")
        return urlStart >= 0 && ')' !in line.substring(urlStart + 2)
    }

    /**
     * Empty input gives no blocks. The order of tests below sets precedence, so "- - -" becomes a
     * Rule before listItem can take it as a bullet.
     */
    fun blocks(source: String): List<TaiMarkdownBlock> {
        if (source.isEmpty()) return emptyList()
        if (source.length > MAX_SOURCE_CHARS) return listOf(TaiMarkdownBlock.PlainFallback(source))

        val lines = source.replace("\r\n", "\n").replace('\r', '\n').split("\n")
        val result = mutableListOf<TaiMarkdownBlock>()
        val paragraph = mutableListOf<String>()

        // Every block kind calls this first, so buffered paragraph text is emitted before that
        // block and keeps its place in the result.
        fun flushParagraph() {
            if (paragraph.isEmpty()) return
            result += TaiMarkdownBlock.Paragraph(paragraph.joinToString("\n"))
            paragraph.clear()
        }

        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            val fence = Fence.opening(line)
            if (fence != null) {
                flushParagraph()
                val code = mutableListOf<String>()
                var closed = false
                // Code lines are collected verbatim until a matching closer; without one, the
                // block runs to the end of the source.
                index++
                while (index < lines.size) {
                    if (fence.closes(lines[index])) {
                        closed = true
                        index++
                        break
                    }
                    code += lines[index]
                    index++
                }
                // closed records whether a closing fence was seen.
                result += TaiMarkdownBlock.Code(fence.language, code.joinToString("\n"), closed)
                continue
            }

            // A blank line ends a paragraph but adds no block of its own.
            if (line.isBlank()) {
                flushParagraph()
                index++
                continue
            }
            if (isThematicBreak(line)) {
                flushParagraph()
                result += TaiMarkdownBlock.Rule
                index++
                continue
            }

            val heading = heading(line)
            if (heading != null) {
                flushParagraph()
                result += heading
                index++
                continue
            }
            val item = listItem(line)
            if (item != null) {
                flushParagraph()
                result += item
                index++
                continue
            }
            // Consecutive > lines merge into one Quote; the first line without > ends it, and that
            // line is handled on the next pass.
            val quote = quoteBody(line)
            if (quote != null) {
                flushParagraph()
                val quoted = mutableListOf(quote)
                index++
                while (index < lines.size) {
                    quoteBody(lines[index])?.let {
                        quoted += it
                        index++
                    } ?: break
                }
                result += TaiMarkdownBlock.Quote(quoted.joinToString("\n"))
                continue
            }

            val lastBlock = result.lastOrNull()
            // An indented line right after a list item continues that item's text.
            if (paragraph.isEmpty() && line.firstOrNull()?.let { it == ' ' || it == '\t' } == true) {
                // This applies only when no paragraph is open; an indented line after any other
                // block, or while text is buffered, joins the paragraph instead.
                if (lastBlock is TaiMarkdownBlock.ListItem) {
                    // For example "- a" followed by "  b" gives one ListItem with text "a\nb".
                    result[result.lastIndex] = lastBlock.copy(text = lastBlock.text + "\n" + line.trim())
                } else {
                    paragraph += line
                }
            } else {
                paragraph += line
            }
            index++
        }
        // Text buffered at the end of the source still becomes a final paragraph.
        flushParagraph()
        return result
    }

    /**
     * Accepts up to three leading spaces, one to six # and then a space, tab or line end; "#Title"
     * and "#######" are rejected, while "#" alone gives an empty level-1 heading.
     */
    fun heading(line: String): TaiMarkdownBlock.Heading? {
        var row = dropIndent(line)
        var level = 0
        while (row.startsWith("#")) {
            level++
            row = row.substring(1)
            if (level > 6) return null
        }
        if (level == 0) return null
        val separator = row.firstOrNull()
        if (separator != null && separator != ' ' && separator != '\t') return null
        return TaiMarkdownBlock.Heading(level, strippedClosingHashes(row.trim()))
    }

    /**
     * A trailing # run is removed only when it stands after whitespace or makes up the whole text:
     * "Title ##" gives "Title", "C#" stays "C#" and "##" gives an empty string.
     */
    fun strippedClosingHashes(text: String): String {
        var trimmed = text
        var count = 0
        while (trimmed.isNotEmpty() && trimmed.last() == '#') {
            count += 1
            trimmed = trimmed.dropLast(1)
        }
        if (count == 0) return text
        if (trimmed.isEmpty() || trimmed.last() == ' ' || trimmed.last() == '\t') {
            return trimmed.trim()
        }
        return text
    }

    /**
     * Bullets -, * and + all become "•"; ordered markers keep their digits and punctuation, so "2)
     * x" keeps marker "2)".
     */
    fun listItem(line: String): TaiMarkdownBlock.ListItem? {
        var index = 0
        var indentColumns = 0
        while (index < line.length && (line[index] == ' ' || line[index] == '\t')) {
            // A tab counts as four columns and a space as one.
            indentColumns += if (line[index] == '\t') 4 else 1
            index++
        }
        // A line of only whitespace is never an item.
        if (index >= line.length) return null

        val marker: String
        val afterMarker: Int
        when (val marker0 = line[index]) {
            '-', '*', '+' -> {
                marker = "•"
                afterMarker = index + 1
            }
            else -> {
                if (!marker0.isDigit()) return null
                var end = index
                // At most nine digits are read; with a tenth, line[end] is a digit, not . or ),
                // and the line is rejected.
                while (end < line.length && line[end].isDigit() && end - index < 9) end++
                val punctuation = line.getOrNull(end)
                if (punctuation != '.' && punctuation != ')') return null
                marker = line.substring(index, end) + punctuation
                afterMarker = end + 1
            }
        }

        val separator = line.getOrNull(afterMarker)
        // The marker needs a following space or tab, so "-x" and "1.5" are not items, and a bare
        // "-" fails because getOrNull gives null.
        if (separator != ' ' && separator != '\t') return null
        // Two columns per level, capped at 3: two spaces give level 1, one tab gives level 2, ten
        // spaces give level 3.
        val level = min(indentColumns / 2, 3)
        return TaiMarkdownBlock.ListItem(level, marker, line.substring(afterMarker).trim())
    }

    /**
     * Strips up to three spaces, the > and one space after it; "> > a" gives "> a", so nested
     * markers stay in the quote text, and ">" alone gives an empty body.
     */
    fun quoteBody(line: String): String? {
        val row = dropIndent(line)
        if (!row.startsWith(">")) return null
        var body = row.substring(1)
        if (body.startsWith(" ")) body = body.substring(1)
        return body
    }

    /**
     * All spaces and tabs are ignored, so "- - -" and "***" count at any indent, while mixed
     * markers such as "-*-" or only two markers do not.
     */
    fun isThematicBreak(line: String): Boolean {
        val compact = buildString {
            for (char in line) {
                if (char != ' ' && char != '\t') append(char)
            }
        }
        if (compact.length < 3) return false
        val marker = compact.first()
        if (marker != '-' && marker != '*' && marker != '_') return false
        return compact.all { it == marker }
    }

    /**
     * Only spaces are dropped, at most three; a leading tab stays.
     */
    private fun dropIndent(line: String): String {
        var index = 0
        while (index < 3 && index < line.length && line[index] == ' ') index++
        return line.substring(index)
    }

    // --- inline styles ---

    private data class Style(
        val bold: Boolean = false,
        val italic: Boolean = false,
        val strike: Boolean = false,
        val linkUrl: String? = null,
    )

    /**
     * Link schemes that become real links: http(s) and mailto only.
     */
    val SAFE_LINK_SCHEMES: Set<String> = setOf("http", "https", "mailto")

    /**
     * Parses the inline subset: backslash escapes (so user literals like
     * `\*5` stay literal), bold/italic/bold-italic by `*`/`_` runs, `~~`
     * strikethrough, backtick code spans (content verbatim — `*` inside
     * code never formats), and `[text](url)` links whose schemes outside
     * http(s)/mailto do not become links. Anything malformed renders as the
     * literal source text.
     */
    fun inlineRuns(source: String): List<TaiInlineRun> {
        val runs = mutableListOf<TaiInlineRun>()
        /**
         * Parsing starts from an unstyled Style; merge then drops empty runs and fuses equal
         * neighbours.
         */
        parseInline(source, Style(), runs)
        return merge(runs)
    }

    /**
     * Copies the Style flags and link into a TaiInlineRun; only code spans set the code flag.
     */
    private fun run(text: String, style: Style, code: Boolean = false) =
        TaiInlineRun(text, style.bold, style.italic, code, style.strike, style.linkUrl)

    /**
     * Only ASCII punctuation can be escaped; with "\a" the backslash is appended as ordinary text
     * and the a follows it.
     */
    private fun escapable(char: Char): Boolean = char in "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"

    private fun runLength(text: String, at: Int, char: Char): Int {
        var n = 0
        while (at + n < text.length && text[at + n] == char) n++
        return n
    }

    /**
     * Finds a closing run of at least [length] delimiters. A closer cannot
     * follow whitespace, and `_` closers cannot be embedded in a word.
     * Returns the index where the content ends, or -1.
     */
    private fun findCloser(text: String, from: Int, char: Char, length: Int): Int {
        // Whole runs are skipped at once, so a run shorter than length is never partly matched,
        // while a longer run qualifies and its start is returned.
        var i = from
        while (i < text.length) {
            if (text[i] == char) {
                val run = runLength(text, i, char)
                val before = text.getOrNull(i - 1)
                val after = text.getOrNull(i + run)
                val valid = before != null && !before.isWhitespace() &&
                    !(char == '_' && after != null && after.isLetterOrDigit())
                if (run >= length && valid) return i
                i += run
            } else {
                i++
            }
        }
        return -1
    }

    /**
     * Literal text gathers in pending and is flushed as one run before each styled run; each
     * styled span recurses on its content with the extended Style, so styles nest.
     */
    private fun parseInline(text: String, style: Style, out: MutableList<TaiInlineRun>) {
        val pending = StringBuilder()
        var i = 0
        fun flush() {
            if (pending.isNotEmpty()) {
                out += run(pending.toString(), style)
                pending.clear()
            }
        }
        // Earliest start from which a closer search for each delimiter has
        // already failed; later searches from there on are skipped.
        var starNoCloser = Int.MAX_VALUE
        var underscoreNoCloser = Int.MAX_VALUE
        var tildeNoCloser = Int.MAX_VALUE
        fun memo(char: Char): Int = when (char) {
            '*' -> starNoCloser
            '_' -> underscoreNoCloser
            else -> tildeNoCloser
        }
        fun rememberNoCloser(char: Char, from: Int) {
            when (char) {
                '*' -> starNoCloser = min(starNoCloser, from)
                '_' -> underscoreNoCloser = min(underscoreNoCloser, from)
                else -> tildeNoCloser = min(tildeNoCloser, from)
            }
        }
        fun closer(from: Int, char: Char, length: Int, minimum: Int): Int {
            // If the search from some position failed, no later position can succeed, because the
            // candidate closers and the characters before them are a subset. The memo is skipped
            // when from sits on the delimiter itself, since a run measured from inside it is
            // shorter.
            val blocked = text.getOrNull(from) != char &&
                from >= memo(char)
            if (blocked) return -1
            val found = findCloser(text, from, char, length)
            // Failure is recorded only for the most permissive length, because failing to find a
            // ** closer does not rule out a * closer; a stricter search fails wherever this one
            // did.
            if (found < 0 && length == minimum && text.getOrNull(from) != char) {
                rememberNoCloser(char, from)
            }
            return found
        }
        while (i < text.length) {
            val c = text[i]
            // An escaped character goes to pending, so it can never open or close markup.
            if (c == '\\' && i + 1 < text.length && escapable(text[i + 1])) {
                pending.append(text[i + 1])
                i += 2
                continue
            }
            if (c == '`') {
                // A code span closes only at a backtick run of the same length.
                val fence = runLength(text, i, '`')
                // Backtick runs of other lengths are skipped whole, so "``a`b``" gives the code
                // "a`b".
                var end = i + fence
                while (end < text.length) {
                    if (text[end] == '`') {
                        val run = runLength(text, end, '`')
                        if (run == fence) break
                        end += run
                    } else {
                        end++
                    }
                }
                if (end < text.length) {
                    flush()
                    var code = text.substring(i + fence, end)
                    // One space is removed from each end when both ends have one, so "`` `x` ``"
                    // gives the code "`x`".
                    if (code.length >= 2 && code.first() == ' ' && code.last() == ' ') {
                        code = code.substring(1, code.length - 1)
                    }
                    out += run(code, style, code = true)
                    i = end + fence
                } else {
                    // Without a closer the backticks stay literal and the text after them is still
                    // parsed.
                    pending.append(text, i, i + fence)
                    i += fence
                }
                continue
            }
            if (c == '~' && text.startsWith("~~", i)) {
                val end = closer(i + 2, '~', 2, 2)
                // The span must be non-empty and must not start with whitespace. On failure only
                // one ~ is kept literal and scanning resumes at the next character.
                if (end >= 0 && end != i + 2 && !text[i + 2].isWhitespace()) {
                    flush()
                    parseInline(text.substring(i + 2, end), style.copy(strike = true), out)
                    i = end + 2
                } else {
                    pending.append('~')
                    i++
                }
                continue
            }
            if (c == '*' || c == '_') {
                val run = runLength(text, i, c)
                val after = text.getOrNull(i + run)
                val before = text.getOrNull(i - 1)
                // A run can open only before a non-space character, and _ cannot open inside a
                // word, so snake_case stays literal.
                val canOpen = after != null && !after.isWhitespace() &&
                    !(c == '_' && before != null && before.isLetterOrDigit())
                var done = false
                if (canOpen) {
                    // Tries bold-italic, then bold, then italic, each searching for a closer after
                    // the whole opening run; "***a***" gives bold-italic "a".
                    if (run >= 3) {
                        val end = closer(i + run, c, 3, 1)
                        if (end >= 0) {
                            flush()
                            parseInline(text.substring(i + 3, end), style.copy(bold = true, italic = true), out)
                            i = end + 3
                            done = true
                        }
                    }
                    if (!done && run >= 2) {
                        val end = closer(i + run, c, 2, 1)
                        if (end >= 0) {
                            flush()
                            parseInline(text.substring(i + 2, end), style.copy(bold = true), out)
                            i = end + 2
                            done = true
                        }
                    }
                    if (!done) {
                        val end = closer(i + run, c, 1, 1)
                        if (end >= 0) {
                            flush()
                            parseInline(text.substring(i + 1, end), style.copy(italic = true), out)
                            i = end + 1
                            done = true
                        }
                    }
                }
                // A run that cannot open or finds no closer is kept entirely as literal text.
                if (!done) {
                    pending.append(text, i, i + run)
                    i += run
                }
                continue
            }
            if (c == '[') {
                val close = text.indexOf(']', i + 1)
                // The label ends at the first ] and must hold no [; a ] not followed by ( falls
                // through and the [ is appended literally further down.
                if (close >= 0 && text.getOrNull(close + 1) == '(' && '[' !in text.substring(i + 1, close)) {
                    // The target ends at the first ) after "(", and without one only the [ is kept
                    // literal before scanning continues.
                    val end = text.indexOf(')', close + 2)
                    if (end < 0) {
                        pending.append('[')
                        i++
                        continue
                    }
                    val label = text.substring(i + 1, close)
                    val url = text.substring(close + 2, end).trim()
                    // The scheme is the lowercased text before the first colon, so "HTTPS:"
                    // matches and a target with no colon takes the plain-text branch.
                    val scheme = url.substringBefore(':', "").lowercase()
                    flush()
                    if (scheme in SAFE_LINK_SCHEMES) {
                        parseInline(label, style.copy(linkUrl = url), out)
                        val host = urlHost(url)
                        // The host is added only when urlHost returns one that the label does not
                        // already contain, ignoring case.
                        if (host != null && !label.contains(host, ignoreCase = true)) {
                            out += run(" ($host)", style)
                        }
                    } else {
                        // Other schemes give no link: the label keeps the surrounding style and
                        // the target follows it in parentheses as plain text.
                        parseInline(label, style, out)
                        out += run(" ($url)", style)
                    }
                    i = end + 1
                    continue
                }
            }
            pending.append(c)
            i++
        }
        flush()
    }

    /** Adjacent runs with identical styling fuse into one span. */
    private fun merge(runs: List<TaiInlineRun>): List<TaiInlineRun> {
        // Empty runs are dropped first; two runs fuse when they are equal once both texts are
        // blanked, meaning every style field and the link agree.
        val merged = mutableListOf<TaiInlineRun>()
        for (run in runs) {
            if (run.text.isEmpty()) continue
            val last = merged.lastOrNull()
            if (last != null && last.copy(text = "") == run.copy(text = "")) {
                merged[merged.lastIndex] = last.copy(text = last.text + run.text)
            } else {
                merged += run
            }
        }
        return merged
    }

    /**
     * Holds the opener's character and length; language is the first space-separated word of the
     * info string, or null when there is none.
     */
    class Fence private constructor(
        private val char: Char,
        private val count: Int,
        val language: String?,
    ) {
        fun closes(line: String): Boolean {
            var row = line
            var indent = 0
            while (indent < 3 && row.startsWith(" ")) {
                indent++
                row = row.substring(1)
            }
            var closing = 0
            while (row.startsWith(char.toString())) {
                closing++
                row = row.substring(1)
            }
            // The closing run may be longer than the opener but nothing else may follow it, so
            // "````" closes a ``` fence but "``` js" does not.
            return closing >= count && row.isBlank()
        }

        companion object {
            /**
             * A fence needs up to three spaces and then at least three ` or ~. A backtick info
             * string containing a backtick is rejected, so "```code```" on one line is not a
             * fence.
             */
            fun opening(line: String): Fence? {
                var row = line
                var indent = 0
                while (indent < 3 && row.startsWith(" ")) {
                    indent++
                    row = row.substring(1)
                }
                val char = row.firstOrNull() ?: return null
                if (char != '`' && char != '~') return null
                var count = 0
                while (row.startsWith(char.toString())) {
                    count++
                    row = row.substring(1)
                }
                if (count < 3) return null
                val info = row.trim()
                if (char == '`' && info.contains('`')) return null
                // "```kotlin title" gives the language "kotlin", and an empty info string gives
                // null.
                return Fence(char, count, info.takeIf { it.isNotEmpty() }?.split(' ')?.first())
            }
        }
    }
}
