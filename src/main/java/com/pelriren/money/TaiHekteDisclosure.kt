package com.pelriren.money

/**
 * Sanitises a Hekte disclosure: trimmed, non-empty, at most [MAX_CHARS]
 * code points and free of control characters; anything else yields null.
 */
object TaiHekteDisclosure {
    const val MAX_CHARS = 80

    fun sanitize(raw: String?): String? {
        val clean = raw?.trim() ?: return null
        // Over-long input is rejected rather than truncated.
        if (clean.isEmpty() || clean.codePointCount(0, clean.length) > MAX_CHARS) return null
        // Surrounding whitespace was trimmed, so only interior controls reject.
        if (clean.any(Char::isISOControl)) return null
        return clean
    }
}
