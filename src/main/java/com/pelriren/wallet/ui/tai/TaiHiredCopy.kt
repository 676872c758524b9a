package com.pelriren.wallet.ui.tai

import com.pelriren.money.isolatedChatSpan
import com.pelriren.money.urlHost

/// The note under a "dig deeper" answer, and the list of link hosts in an
/// answer, quoted as text.
object TaiHiredCopy {

    private const val MAX_HOSTS = 8

    /// The caption under a corrected answer. Hired: who did the work, what was
    /// paid from the envelope, and the agent's stated basis. The self-dig
    /// fallback spent nothing and says so. Null for ordinary answers.
    fun note(fallback: Boolean, hired: TaiDigDeeperWire.HiredNote?): String? {
        // A hired note wins over the fallback flag when both are given.
        if (hired != null) {
            // The worker name is cut to 8 characters before it is spanned; if nothing is left, the
            // caption falls back to "a hired agent".
            val worker = isolatedChatSpan(hired.worker.take(8), 8)
                .let { if (it.isEmpty()) null else it }
            val who = worker?.let { "agent $it" } ?: "a hired agent"
            // A paid amount of zero or less reads as still settling, never as free.
            val paid = if (hired.paidSat > 0) {
                "${TaiHireCardStrings.groupedSats(hired.paidSat)} sats from your envelope"
            } else {
                "payment still settling — the ledger has the trail"
            }
            val basis = isolatedChatSpan(hired.basis, 64).ifEmpty { null }
            val tail = basis?.let { " · $it" } ?: ""
            return "hired $who · $paid$tail"
        }
        if (fallback) {
            return "the market didn't finish this — tai dug in itself; nothing was paid"
        }
        return null
    }

    /**
     * A match ends at whitespace, angle brackets, parentheses, square brackets or quotes, so a
     * link wrapped in any of them is not swallowed with its wrapper.
     */
    private val URL_RE = Regex("https?://[^\\s<>()\\[\\]\"']+")

    /// The distinct hosts of the links in an answer, at most [MAX_HOSTS],
    /// quoted as text and never tapped. Null when the answer has no links.
    fun linksLine(text: String): String? {
        val hosts = LinkedHashSet<String>()
        for (m in URL_RE.findAll(text)) {
            urlHost(m.value)?.let { hosts.add(it) }
            // Links whose host can't be read are skipped. Scanning stops at the eighth distinct
            // host.
            if (hosts.size >= MAX_HOSTS) break
        }
        if (hosts.isEmpty()) return null
        return "links in this answer, not tapped: " +
            hosts.joinToString(" · ") { isolatedChatSpan(it, 64) }
    }
}
