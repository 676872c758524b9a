package com.pelriren.wallet.ui.tai.wallet

/**
 * One typed token `⟨CLASS + n[|branches]⟩`. The branch segment is legal
 * only on `V` tokens, which must carry at least one branch.
 */
data class WalletToken(
    val cls: Char,
    val index: Int,
    val branches: List<WalletBranch>,
) {
    /** The token's name (`A1`, `P2`, …). */
    val name: String get() = "$cls$index"

    companion object {
        /** Open/close brackets of a typed token (U+27E8 / U+27E9). */
        const val OPEN = '\u27E8'
        const val CLOSE = '\u27E9'

        /** The branch text cap, in code points. */
        const val MAX_BRANCH_TEXT_CHARS = 64

        /**
         * Parse the inner of one token (the text strictly between the angle
         * brackets). Returns null for any shape that is not a Wallet tag.
         */
        fun parse(inner: String): WalletToken? {
            val cls = inner.firstOrNull() ?: return null
            if (cls !in "ANPDRV") return null
            val body = inner.substring(1)
            // Only the first '|' ends the index; every later '|' separates branches, so branch
            // text can never contain '|'.
            val bar = body.indexOf('|')
            val nStr = if (bar >= 0) body.substring(0, bar) else body
            val branchSeg = if (bar >= 0) body.substring(bar + 1) else null
            val n = nStr.toIntOrNull() ?: return null
            // For example, "A0" and "A33" are rejected.
            if (n !in 1..32) return null

            val branches = mutableListOf<WalletBranch>()
            if (branchSeg != null) {
                if (cls != 'V') return null // branches legal only on V
                for (part in branchSeg.split("|")) {
                    // The split is at the first ':', so "x:a:b" gives label "x" and text "a:b".
                    val c = part.indexOf(':')
                    if (c < 0) return null
                    val label = part.substring(0, c)
                    val text = part.substring(c + 1)
                    if (label.isEmpty() || label.length > 32 ||
                        !label.all { it.isLetter() || it == '_' }
                    ) return null
                    // The cap counts code points, so a surrogate pair counts as one.
                    if (text.codePointCount(0, text.length) > MAX_BRANCH_TEXT_CHARS) return null
                    branches += WalletBranch(label, text)
                }
                if (branches.isEmpty()) return null
            }
            // This catches a V with no '|' segment at all.
            if (cls == 'V' && branches.isEmpty()) return null // V always carries ≥1 branch
            return WalletToken(cls, n, branches)
        }

        /**
         * Token occurrences in [template] with their source ranges. A span is
         * `start..end` (end exclusive) in string indices; unparseable spans
         * are returned too, with a null token, and an unclosed bracket yields
         * a span to the end of the text. Does not validate the line.
         */
        fun spans(template: String): List<WalletTokenSpan> {
            val out = ArrayList<WalletTokenSpan>()
            var i = 0
            while (i < template.length) {
                val open = template.indexOf(OPEN, i)
                if (open < 0) break
                // The search starts at this open, so "⟨A⟨B1⟩" becomes a single null span over
                // inner "A⟨B1".
                val close = template.indexOf(CLOSE, open)
                if (close < 0) {
                    // When strippingTokens is applied, everything from the unclosed bracket to the
                    // end is dropped.
                    out += WalletTokenSpan(open, template.length, null); break
                }
                val token = parse(template.substring(open + 1, close))
                out += WalletTokenSpan(open, close + 1, token)
                // Resuming past the close keeps spans ascending and non-overlapping, which
                // strippingTokens depends on.
                i = close + 1
            }
            return out
        }

        /** Strip token runs from [template]. */
        fun strippingTokens(template: String): String = buildString {
            var i = 0
            for (span in spans(template)) {
                append(template, i, span.start)
                i = span.end
            }
            append(template, i, template.length)
        }
    }
}
