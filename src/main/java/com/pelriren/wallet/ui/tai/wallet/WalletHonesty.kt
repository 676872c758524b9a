/*
 * Decides whether a wallet answer stays grounded in the user's own words. passesEchoRule walks the
 * Query steps of a WalletPlan. Each name filter must appear in the lowercased message, and each
 * amount bound must be found by amountIsEchoed, which collects every number written in the
 * message. passesDigitsRule scans the template and every token branch returned by digitScanTexts,
 * and each number-like run must appear in the message. Both sides go through foldingDigits first,
 * so non-ASCII decimal digits compare as their ASCII forms.
 */
package com.pelriren.wallet.ui.tai.wallet

/**
 * Answer honesty: echo rule + digits rule. A plan whose amount/party terms do not literally appear
 * in the utterance is a hallucinated filter and is refused; every digit a template states must
 * appear in the utterance.
 */
object WalletHonesty {
    /**
     * Every (case-insensitive) party/memo name a query filters on must appear (as a substring) in
     * the utterance, and every amount bound must have its value echoed in it.
     */
    fun passesEchoRule(plan: WalletPlan, userMessage: String): Boolean {
        // Lowering both sides makes the name checks case-insensitive. A plan with no Query steps,
        // or with queries that have no filters, passes.
        val lowered = userMessage.lowercase()
        for (step in plan.steps) {
            // Non-query steps are skipped, because only query filters are checked against the
            // message here.
            val query = (step as? WalletStep.Query)?.query ?: continue
            query.filter.counterpartyName?.let {
                if (!lowered.contains(it.lowercase())) return false
            }
            query.filter.noteNeedle?.let { if (!lowered.contains(it.lowercase())) return false }
            // Each bound is checked on its own, so a plan with both bounds needs both numbers in
            // the message.
            query.filter.amountAboveMsat?.let { if (!amountIsEchoed(it, userMessage)) return false }
            query.filter.amountBelowMsat?.let { if (!amountIsEchoed(it, userMessage)) return false }
        }
        return true
    }

    /** Whether a msat value appears in the utterance as sats or msats, optionally followed by a K/M multiplier. */
    fun amountIsEchoed(msat: Long, message: String): Boolean {
        if (msat < 0) return false
        // Negative values never match. Sats are msat/1000 truncated, so 82_450_999 msat looks for
        // either 82450 or the full msat value.
        val sats = msat / 1_000
        val candidates = HashSet<Long>()
        // Scan runs of ASCII digits (after folding) and parse each whole run; ',' and '_' inside a
        // run are digit-group separators ("82,450").
        val run = StringBuilder()
        // The trailing space makes sure the last digit run is flushed by the else branch.
        val text = (foldingDigits(message)) + " "
        var i = 0
        var cp = 0
        while (i < text.length) {
            cp = text.codePointAt(i)
            // Only ASCII digits extend a run. A separator with no digits before it, or any other
            // character, ends the run.
            if (cp in 0x30..0x39) {
                run.appendCodePoint(cp)
            } else if ((cp == ',' .code || cp == '_'.code) && run.isNotEmpty()) {
                // digit-group separator: keep accumulating
            } else {
                // A run too long for a Long yields null and adds nothing. For example, "82,450"
                // adds 82450, and "5k" adds 5 and 5000, so a 5_000_000 msat bound is echoed. The
                // multiplier must follow the digits directly: "5 k" adds only 5.
                run.toString().toLongOrNull()?.let { n ->
                    candidates.add(n)
                    when (cp) { // a spelled multiplier after the number names the magnitude
                        'K'.code, 'k'.code -> candidates.add(saturatingTimes(n, 1_000))
                        'M'.code, 'm'.code -> candidates.add(saturatingTimes(n, 1_000_000))
                    }
                }
                run.setLength(0)
            }
            i += Character.charCount(cp)
        }
        // Either unit matches: "21000" in the message finds a 21_000_000 msat bound through sats,
        // and "21000000" finds it through msats.
        return sats in candidates || msat in candidates
    }

    /** Multiply without wrapping: a run long enough to overflow saturates instead of aliasing. */
    private fun saturatingTimes(n: Long, by: Long): Long =
        if (n > Long.MAX_VALUE / by) Long.MAX_VALUE else n * by

    /**
     * Digits rule: every maximal run of number-like characters in [template]'s literal segments
     * must appear as a substring of the utterance (order and punctuation ignored). A missing "450"
     * is not satisfied by a stray "5" elsewhere in the message; Unicode numerals ("Ⅲ", "½") must be
     * spelled in the utterance exactly as in the template, and the check is conservative by
     * design — a fact stated as "two" needs "2" in the utterance. Live-token branch candidates are
     * scanned too, so a template cannot smuggle digits only some renderings would state. Returns
     * false when the model restated a fact that is not grounded in what the user said.
     */
    fun passesDigitsRule(template: String, userMessage: String): Boolean {
        // The message is folded once. Each template run is then checked as a substring, so "450"
        // passes against "4500" but fails against "4 5 0".
        val literal = foldingDigits(userMessage)
        for (segment in digitScanTexts(template)) {
            val run = StringBuilder()
            val text = (foldingDigits(segment)) + " "
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                // Any number-like code point extends a run, but punctuation does not. A template
                // "82,450" is therefore checked as "82" and "450" separately.
                if (isNumberLike(cp)) {
                    run.appendCodePoint(cp)
                } else {
                    // The first run not found in the message fails the whole template. The
                    // trailing space flushes the final run.
                    if (run.isNotEmpty() && !literal.contains(run)) return false
                    run.setLength(0)
                }
                i += Character.charCount(cp)
            }
        }
        return true
    }

    /** The texts the digits rule scans: the template with ALL tokens stripped, plus every live
     *  token's branch candidates (whose digits any rendering could state). */
    fun digitScanTexts(template: String): List<String> {
        // The stripped template comes first. Spans with no token add nothing, and every branch of
        // a token is added, not only the branch that gets rendered.
        val texts = mutableListOf(WalletToken.strippingTokens(template))
        for (span in WalletToken.spans(template)) {
            val token = span.token ?: continue
            for (branch in token.branches) texts.add(branch.text)
        }
        return texts
    }

    /**
     * Classifies by Unicode general category, which covers decimal digits, letter numerals, and
     * other numerals such as fractions, superscripts and circled digits.
     */
    fun isNumberLike(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(), // 0-9 and every script's zero..nine
        Character.LETTER_NUMBER.toInt(),        // Ⅲ ⅸ
        Character.OTHER_NUMBER.toInt() -> true  // ¹ ½ ①
        else -> false
    }

    /** Map each non-ASCII decimal digit to its ASCII form so "١٢" compares as "12". */
    fun foldingDigits(s: String): String = buildString(s.length) {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // ASCII passes untouched. For other number-like code points, Character.digit gives
            // 0..9 only for decimal digits, so "Ⅲ" or "½" are copied unchanged.
            val d = if (cp > 0x7F && isNumberLike(cp)) Character.digit(cp, 10) else -1
            if (d in 0..9) append('0' + d) else appendCodePoint(cp)
            // Advancing by charCount keeps a supplementary-plane digit, stored as a surrogate
            // pair, together as one code point.
            i += Character.charCount(cp)
        }
    }
}
