package com.pelriren.wallet.ui.tai

import com.pelriren.money.isolatedChatSpan
import com.pelriren.money.urlHost

/**
 * The searched-the-web trail's collapsed/expanded copy. Every free-text fragment
 * goes through [isolatedChatSpan].
 */
object TaiSearchCopy {
    /** The collapsed one-line summary. Null = render no line at all. */
    fun collapsedLine(trail: TaiSearchTrail?): String? = when {
        trail == null -> null
        // A searched turn wins over failures, so failures reach the collapsed line only when
        // nothing was read.
        trail.searched -> when (val n = trail.sources.size) {
            0 -> "searched the web · no sources cited"
            1 -> "searched the web · 1 source"
            else -> "searched the web · $n sources"
        }
        trail.failures.isNotEmpty() ->
            "tried to search the web but couldn't reach it — this answer comes from memory and may be out of date"
        else -> null
    }

    /**
     * The expanded list: one line per source, one per failure, and a closing line
     * with the web search count when it is known.
     */
    fun expandedLines(trail: TaiSearchTrail, webSearches: Long?): List<String> {
        val lines = ArrayList<String>()
        for (source in trail.sources) {
            // When urlHost gives null, the raw URL is shown instead.
            val host: CharSequence = urlHost(source.url)
                ?.let { isolatedChatSpan(it, 120) }
                ?: isolatedChatSpan(source.url, 120)
            val title = source.title?.takeIf { it.isNotBlank() }?.let { isolatedChatSpan(it, 120) }
            // The span may come back empty, in which case only the host is shown.
            val subject = if (title != null && title.isNotEmpty()) "$title — $host" else host
            val age = source.pageAge
                ?.takeIf { it.isNotBlank() }
                ?.let { isolatedChatSpan(it, 40) }
                ?.takeIf { it.isNotEmpty() }
            val dated = if (age != null) " · $age" else ""
            lines.add("$subject$dated${viaSuffix(source.via)}")
        }
        for (failure in trail.failures) {
            val what = when (failure.tool) {
                "web_search" -> "a search"
                "web_fetch" -> "a page fetch"
                else -> if (failure.tool.isBlank()) "a lookup"
                else isolatedChatSpan(failure.tool, 40).takeIf { it.isNotEmpty() } ?: "a lookup"
            }
            val code = isolatedChatSpan(failure.errorCode, 40)
            lines.add(if (code.isEmpty()) "$what failed" else "$what failed ($code)")
        }
        // Null means the count is unknown, so no line is added; zero still gets a line.
        if (webSearches != null) {
            lines.add(
                when (webSearches) {
                    0L -> "no web searches were bought for this answer"
                    1L -> "1 web search was bought for this answer"
                    else -> "$webSearches web searches were bought for this answer"
                }
            )
        }
        return lines
    }

    /** Search hits and blank channels get no suffix; full page reads are called out. */
    private fun viaSuffix(via: String): String = when {
        via == "search" || via.isBlank() -> ""
        via == "fetch" -> " · read in full"
        else -> " · via ${isolatedChatSpan(via, 40)}"
    }

    /** The bare host of [url], or null. */
    fun host(url: String): String? = urlHost(url)
}
