package com.pelriren.wallet.ui.tai.wallet

/**
 * A parsed wallet field path: an `output_id` with an optional row bracket
 * `[i]` and terminal field.
 *
 * `output_id` is 1 to 16 letters, digits or underscores; `i` is an index
 * 0..9; `field` is one of [FIELDS].
 */
data class WalletBindPath(
    val id: String,
    val index: Int?,
    val field: String?,
) {
    companion object {
        /** The 15 bindable field names. */
        val FIELDS: Set<String> = setOf(
            "msat", "usd", "amount", "ts", "party", "key", "count",
            "verdict", "change_pct", "diff",
            "onchain_sats", "lightning_sats", "spendable", "pending", "total",
        )

        /**
         * Parse a field-path STRING. Any shape outside the grammar or the
         * bindable field set does not parse.
         */
        fun parse(raw: String): WalletBindPath? {
            // Order matters: the field after the last dot is cut first, then the bracket, leaving
            // the id. "txs[2].msat" gives id "txs", index 2 and field "msat".
            var s = raw
            val dot = s.lastIndexOf('.')
            var field: String? = null
            if (dot >= 0) {
                val f = s.substring(dot + 1)
                if (f !in FIELDS) return null
                field = f
                s = s.substring(0, dot)
            }
            var index: Int? = null
            val lb = s.indexOf('[')
            if (lb >= 0) {
                // Once the field is cut, the bracket must end the string, so "a[1]x" fails.
                if (!s.endsWith("]")) return null
                val inner = s.substring(lb + 1, s.length - 1)
                // Everything from the first '[' is parsed as one number, so "a[1][2]" fails here.
                val i = inner.toIntOrNull() ?: return null
                if (i !in 0..9) return null
                index = i
                s = s.substring(0, lb)
            }
            if (s.isEmpty() || s.length > 16) return null
            // isLetterOrDigit also admits non-ASCII letters and digits.
            if (!s.all { it.isLetterOrDigit() || it == '_' }) return null
            return WalletBindPath(s, index, field)
        }
    }
}
