/*
 * Reduces a raw model label to a short display name by stripping a prefix, a tag, a path and a
 * year-like suffix in fixed order, then capping it at TaiRouteLabel.MAX_SPAN_CHARS.
 * framedDisplayName passes that result through isolatedNameSpan with the same cap.
 */
package com.pelriren.money

object TaiMarketModelName {
    /**
     * Trace: "vendor:org/llama-3@q4" becomes "org/llama-3@q4", then "org/llama-3", then "llama-3";
     * the tail "3" is not four digits, so it stays.
     */
    fun displayName(label: String): String {
        var out = label
        // Keeps the text after the first colon unless nothing follows it; "a:b:c" becomes "b:c".
        out.indexOf(':').takeIf { it >= 0 }
            ?.let { out.substring(it + 1) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { out = it }
        // An '@' at index 0 is ignored, since cutting there would leave an empty name.
        out.lastIndexOf('@').takeIf { it > 0 }?.let { out = out.substring(0, it) }
        // A trailing slash is ignored so the name cannot become empty.
        out.lastIndexOf('/').takeIf { it >= 0 && it != out.lastIndex }?.let { out = out.substring(it + 1) }
        // Drop a trailing four-digit suffix such as "-2024".
        out.lastIndexOf('-').takeIf { it > 0 }?.let { idx ->
            val tail = out.substring(idx + 1)
            // Only exactly four ASCII digits count, so "m-v2" and "m-123" are kept.
            if (tail.length == 4 && tail.all { it in '0'..'9' }) out = out.substring(0, idx)
        }
        return out.take(TaiRouteLabel.MAX_SPAN_CHARS)
    }

    fun framedDisplayName(label: String): String =
        isolatedNameSpan(displayName(label), TaiRouteLabel.MAX_SPAN_CHARS)
}
