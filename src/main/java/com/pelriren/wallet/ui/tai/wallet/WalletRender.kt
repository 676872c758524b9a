package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.money.isolatedNameSpan
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object WalletRender {
    const val ANONYMOUS_RECEIVE_SENTENCE =
        "Lightning receives don't say who sent them — payments arrive without a " +
            "sender's identity, so this wallet can't total what someone sent you, " +
            "and it won't guess. It can total what you sent them; and a receive " +
            "you note with a saved connection's name counts as theirs from then " +
            "on. Nothing was computed. Your message is kept."

    const val REFUSAL_SENTENCE =
        "tai asked your wallet a question this app couldn't safely run — " +
            "nothing was computed. Your message is kept."

    const val HISTORY_NOT_LOADED_SENTENCE =
        "Your wallet is still starting, so this phone doesn't have your full " +
            "payment history yet — and it won't total a partial one and call it " +
            "all time. Ask again once your wallet has finished starting. " +
            "Nothing was computed. Your message is kept."

    const val PLACEHOLDER = "⟨?⟩"

    /**
     * Sub-satoshi charge text: a nonzero charge below one sat says
     * less than 1 sat, never a misleading 0.
     */
    const val SUB_SAT_TEXT = "less than 1 sat"

    data class Substitution(val text: String, val unbound: Int, val substituted: Int)

    /**
     * Substitutes bound tokens into the template; unbound references survive
     * as explicit placeholders. `forGlass` isolates party text as a directed
     * run boundary.
     */
    fun substitute(
        template: String,
        bindings: Map<String, WalletBinding>,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
        forGlass: Boolean = false,
    ): Substitution {
        val out = StringBuilder()
        var cursor = 0
        var substituted = 0
        var unbound = 0
        /**
         * Literal text between spans is copied as is, and the cursor skips past each token's
         * source text.
         */
        for (span in WalletToken.spans(template)) {
            out.append(template, cursor, span.start)
            cursor = span.end
            // A token that didn't parse, has no binding, or whose binding fails its class check
            // all become the placeholder and count as unbound.
            val rendered = span.token?.let { t -> bindings[t.name]?.let { b -> display(b, t, locale, zone, forGlass) } }
            if (rendered != null) {
                out.append(rendered)
                substituted++
            } else {
                out.append(PLACEHOLDER)
                unbound++
            }
        }
        /**
         * Trailing literal text after the last token; a template with no tokens comes back
         * unchanged.
         */
        out.append(template, cursor, template.length)
        return Substitution(out.toString(), unbound, substituted)
    }

    /** Class-correct display text for one bound token, or null when invalid. */
    fun display(
        binding: WalletBinding,
        token: WalletToken,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
        forGlass: Boolean = false,
    ): String? = when (binding.kind) {
        "pct", "pct_signed" -> {
            val v = binding.value.toDoubleOrNull()
            if (token.cls == 'R' && v != null && v.isFinite()) {
                // Round half away from zero, clamped to ±1e9.
                val whole = WalletExecutor.roundHalfAway(v).coerceIn(-1e9, 1e9).toLong()
                if (binding.kind == "pct_signed") {
                    // The ±1e9 clamp keeps negation from overflowing; the sign is U+2212, e.g.
                    // -12.5 gives "−13%".
                    if (whole < 0) "−${-whole}%"
                    else "+$whole%"
                } else "$whole%"
            } else null
        }

        "msat" -> {
            val msat = binding.value.toLongOrNull()
            if (token.cls == 'A' && msat != null) satsText(msat) else null
        }

        "usd" -> {
            val v = binding.value.toDoubleOrNull()
            if (token.cls == 'A' && v != null && v.isFinite()) {
                // Locale.ROOT keeps the decimal point a '.', so 3.456 gives "$3.46 est." on any
                // device.
                String.format(Locale.ROOT, "$%.2f est.", v)
            } else null
        }

        "count" -> {
            val n = binding.value.toLongOrNull()
            if (token.cls == 'N' && n != null) grouped(n) else null
        }

        "party" -> {
            if (token.cls == 'P') {
                if (forGlass) isolatedNameSpan(binding.value) else binding.value
            } else null
        }

        "verdict" -> {
            // A verdict naming no branch of the token yields null, so it shows as the placeholder.
            if (token.cls == 'V') token.branches.firstOrNull { it.name == binding.value }?.text else null
        }

        "date" -> {
            val epoch = binding.value.toLongOrNull()
            if (token.cls == 'D' && epoch != null && epoch in 0..<4_000_000_000_000_000_000L) {
                try {
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                        .withLocale(locale)
                        .format(Instant.ofEpochSecond(epoch).atZone(zone).toLocalDate())
                } catch (e: DateTimeException) {
                    null // epoch outside the Instant/formatter range — fail closed
                }
            } else null
        }

        else -> null
    }

    /**
     * Money text: group separators + `sats`, truncated toward zero to whole
     * sats; sub-sat charges use [chargeText]. Negative sat amounts render
     * with a leading “−”.
     */
    fun satsText(msat: Long): String {
        // Long division truncates toward zero: -1500 msat gives -1 sat, and -999 msat gives "0
        // sats" with no sign.
        val sats = msat / 1_000L
        val sign = if (sats < 0) "−" else ""
        return sign + grouped(kotlin.math.abs(sats)) + " sats"
    }

    /**
     * Rendering of one single charge: at least 1 m.sat is never shown as 0.
     * Nonzero sub-sat charges render as [SUB_SAT_TEXT]; exactly one sat
     * either way is singular.
     */
    fun chargeText(msat: Long): String {
        val sats = msat / 1_000L
        return when {
            // Covers both signs, so 999 and -500 msat both give the sub-sat text.
            sats == 0L && msat != 0L -> SUB_SAT_TEXT
            sats == 1L -> "1 sat"
            sats == -1L -> "\u22121 sat"
            else -> satsText(msat)
        }
    }

    fun grouped(n: Long): String {
        val sign = if (n < 0) "−" else ""
        // Trimming the '-' instead of negating avoids overflow on Long.MIN_VALUE.
        val digits = n.toString().trimStart('-')
        val sb = StringBuilder()
        var count = 0
        for (i in digits.length - 1 downTo 0) {
            // A comma goes before every third digit from the right, whatever the locale: 1234567
            // gives "1,234,567".
            if (count > 0 && count % 3 == 0) sb.append(',')
            sb.append(digits[i]); count++
        }
        return sign + sb.reverse()
    }

    /**
     * The display path the pane and the copy action share: the template with
     * every binding substituted, or the refusal sentence when the record has
     * no bindings.
     */
    fun renderedText(
        record: WalletRecord?,
        template: String,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
        forGlass: Boolean = false,
    ): String? {
        if (record == null) return null
        // Any bindings map, even an empty one, wins over the refusal kind; an empty map turns
        // every token into the placeholder.
        val body = record.bindings?.let { substitute(template, it, locale, zone, forGlass).text }
            ?: when (record.refusalKind) {
                WalletRefusalKind.ANONYMOUS_RECEIVE -> ANONYMOUS_RECEIVE_SENTENCE
                WalletRefusalKind.HISTORY_NOT_LOADED -> HISTORY_NOT_LOADED_SENTENCE
                // A record with neither bindings nor a refusal kind gets the generic refusal.
                null -> REFUSAL_SENTENCE
            }
        return body
    }

    /** Full clipboard text: what the pane shows, for any record state. */
    fun copyText(record: WalletRecord?, template: String): String =
        renderedText(record, template) ?: template
}
