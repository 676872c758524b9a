/*
 * Maps a parsed wallet path, a one-letter token class and this turn's outputs keyed by output id
 * onto one of three resolutions: a bound kind/value string pair, Unbound, or TypeConflict.
 * `resolve` picks the output by id, then branches on its variant, checking the row index and the
 * terminal field against what that variant supports. Numeric values are funnelled through
 * `bindScalar`, which enforces the unit-to-class rule and range limits. Non-numeric fields check
 * the token class themselves and bind directly. The function is stateless and reads only its
 * arguments.
 */
package com.pelriren.wallet.ui.tai.wallet

import kotlin.math.abs

/** Resolves a [WalletBindPath] against this turn's outputs for one token class. */
object WalletBinder {
    fun resolve(
        path: WalletBindPath,
        tokenClass: Char,
        outputs: Map<String, WalletOutput>,
    ): WalletBindResolution {
        // An id with no matching output is treated as a shape mismatch, not as a missing value.
        val output = outputs[path.id] ?: return WalletBindResolution.TypeConflict
        return when (output) {
            is WalletOutput.InvalidStep -> WalletBindResolution.Unbound
            is WalletOutput.Scalars -> {
                // Scalar outputs have no rows, so any `[i]` in the path conflicts.
                if (path.index != null) return WalletBindResolution.TypeConflict
                val scalars = output.scalars
                val scalar = when (path.field) {
                    // A bare id binds only when exactly one scalar exists; zero or several scalars
                    // give Unbound rather than a guessed choice.
                    null -> scalars.singleOrNull() ?: return WalletBindResolution.Unbound
                    "msat" -> scalars.firstOrNull { it.unit == WalletUnit.MSAT }
                        ?: return WalletBindResolution.Unbound
                    "usd" -> scalars.firstOrNull { it.unit == WalletUnit.USD }
                        ?: return WalletBindResolution.Unbound
                    else -> return WalletBindResolution.TypeConflict
                }
                // Whether the unit suits the token class is decided later, in `bindScalar`.
                bindScalar(scalar, tokenClass)
            }
            is WalletOutput.Snapshot -> {
                if (path.index != null) return WalletBindResolution.TypeConflict
                // A snapshot has several balances, so a bare id cannot choose one and stays
                // Unbound.
                val field = path.field ?: return WalletBindResolution.Unbound
                // Path fields such as "msat" or "ts" parse but are not balance names, so they
                // conflict here.
                if (field !in WalletBalanceSnapshot.FIELDS) return WalletBindResolution.TypeConflict
                val msat = output.snapshot.msat(field) ?: return WalletBindResolution.TypeConflict
                // Every balance is stored in millisatoshis, so it binds only to class 'A'.
                bindScalar(WalletScalar(WalletUnit.MSAT, msat.toDouble()), tokenClass)
            }
            is WalletOutput.Rows -> {
                val index = path.index ?: return WalletBindResolution.TypeConflict
                val field = path.field ?: return WalletBindResolution.TypeConflict
                // Parsing caps the index at 9, but the list may be shorter; for example, index 3
                // against two rows gives Unbound.
                if (index >= output.rows.size) return WalletBindResolution.Unbound
                val row = output.rows[index]
                when (field) {
                    "msat" -> {
                        val m = row.msat ?: return WalletBindResolution.Unbound
                        bindScalar(WalletScalar(WalletUnit.MSAT, m.toDouble()), tokenClass)
                    }
                    "usd" -> {
                        val u = row.usd ?: return WalletBindResolution.Unbound
                        bindScalar(WalletScalar(WalletUnit.USD, u), tokenClass)
                    }
                    "amount" -> {
                        val m = row.msat
                        val u = row.usd
                        // "amount" binds whichever unit the row carries, so a row with only usd
                        // set binds as usd.
                        when {
                            m != null && u == null ->
                                bindScalar(WalletScalar(WalletUnit.MSAT, m.toDouble()), tokenClass)
                            m == null && u != null ->
                                bindScalar(WalletScalar(WalletUnit.USD, u), tokenClass)
                            else -> WalletBindResolution.Unbound // both or neither
                        }
                    }
                    "ts" -> {
                        // Timestamps bind only to date tokens, class 'D', and are written as the
                        // raw `ts` value.
                        if (tokenClass != 'D') return WalletBindResolution.TypeConflict
                        val ts = row.ts ?: return WalletBindResolution.Unbound
                        WalletBindResolution.Bound(WalletBinding("date", ts.toString()))
                    }
                    "count" -> {
                        if (tokenClass != 'N') return WalletBindResolution.TypeConflict
                        val n = row.count ?: return WalletBindResolution.Unbound
                        WalletBindResolution.Bound(WalletBinding("count", n.toString()))
                    }
                    "party", "key" -> {
                        // "key" and "party" both read `row.party` and bind under the kind "party".
                        if (tokenClass != 'P') return WalletBindResolution.TypeConflict
                        val p = row.party ?: return WalletBindResolution.Unbound
                        WalletBindResolution.Bound(WalletBinding("party", p))
                    }
                    else -> WalletBindResolution.TypeConflict
                }
            }
            is WalletOutput.CompareResult -> {
                when (path.field) {
                    "change_pct" -> {
                        if (tokenClass != 'R') return WalletBindResolution.TypeConflict
                        val c = output.changePct ?: return WalletBindResolution.Unbound
                        // A non-finite percentage would be written as "0" by `canonical`.
                        WalletBindResolution.Bound(WalletBinding("pct_signed", canonical(c)))
                    }
                    "diff" -> {
                        val d = output.diff ?: return WalletBindResolution.Unbound
                        bindScalar(d, tokenClass)
                    }
                    "verdict" -> {
                        if (tokenClass != 'V') return WalletBindResolution.TypeConflict
                        // The verdict is bound as it stands, with no null check and no Unbound
                        // case.
                        WalletBindResolution.Bound(WalletBinding("verdict", output.verdict))
                    }
                    else -> WalletBindResolution.TypeConflict
                }
            }
            is WalletOutput.ShareResult -> {
                // A share result is one percentage, so any index or field in the path is a
                // conflict.
                if (path.index != null || path.field != null) return WalletBindResolution.TypeConflict
                if (tokenClass != 'R') return WalletBindResolution.TypeConflict
                val p = output.pct ?: return WalletBindResolution.Unbound
                WalletBindResolution.Bound(WalletBinding("pct", canonical(p)))
            }
        }
    }

    /**
     * MSAT and USD values need class 'A', and COUNT values need class 'N'. A non-finite value is
     * Unbound. For MSAT and COUNT, a magnitude of 9e15 or more is also Unbound; for example,
     * 1.2e16 msat gives Unbound.
     */
    private fun bindScalar(scalar: WalletScalar, tokenClass: Char): WalletBindResolution =
        when (scalar.unit) {
            WalletUnit.MSAT ->
                if (tokenClass != 'A') WalletBindResolution.TypeConflict
                else if (!scalar.value.isFinite() || abs(scalar.value) >= 9e15)
                    WalletBindResolution.Unbound
                else bound("msat", WalletExecutor.roundHalfAway(scalar.value).toLong().toString())
            WalletUnit.USD -> {
                if (tokenClass != 'A') WalletBindResolution.TypeConflict
                else if (!scalar.value.isFinite()) WalletBindResolution.Unbound
                else bound("usd", canonical(scalar.value))
            }
            WalletUnit.COUNT ->
                if (tokenClass != 'N') WalletBindResolution.TypeConflict
                else if (!scalar.value.isFinite() || abs(scalar.value) >= 9e15)
                    WalletBindResolution.Unbound
                else bound("count", WalletExecutor.roundHalfAway(scalar.value).toLong().toString())
        }

    /**
     * This helper wraps a kind and its already formatted value string in Bound.
     */
    private fun bound(kind: String, value: String) =
        WalletBindResolution.Bound(WalletBinding(kind, value))

    /** Formats a finite value as its string form; non-finite values become "0". */
    private fun canonical(v: Double): String = if (v.isFinite()) v.toString() else "0"
}
