package com.pelriren.wallet.ui.tai.worker

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Bounded coercion for server-supplied VALUES (not structure). Only non-string
 * json primitives are read as numbers or booleans; numbers may use exponent
 * forms.
 *
 * Every magnitude is BOUNDED so a hostile oversized/negative/fractional value
 * yields a fail-quiet default (0 / null) rather than an unbounded dollar
 * figure.
 */
internal object WireNumbers {

    /**
     * Upper bound for a wire whole number or timestamp. Keeps a derived age
     * from wrapping (a timestamp just under [Long.MAX_VALUE]) or reading as
     * absurd.
     */
    const val MAX_WHOLE = 9_000_000_000_000_000L

    /** A whole second/quantity: a non-string number, exponent forms allowed — `>= 0`, ≤ [MAX_WHOLE]. */
    fun whole(element: JsonElement?): Long? {
        val p = element as? JsonPrimitive ?: return null
        // A quoted "5" is refused, so strings never pass as numbers.
        if (p.isString) return null
        // Plain integers parse exactly; exponent or fractional forms go through Double, capped at
        // 9.0e15 (below 2^53, so the conversion is exact) and required whole: 1e3 gives 1000, 1.5
        // gives null.
        val v = p.content.toLongOrNull()
            ?: p.content.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0.0 && it <= 9.0e15 && it == kotlin.math.round(it) }
                ?.toLong()
        // Negative longs such as -1 and anything above MAX_WHOLE become null.
        return v?.takeIf { it in 0..MAX_WHOLE }
    }

    /** A USD-shaped non-negative, capped, finite amount (0 on anything hostile). */
    fun usd(element: JsonElement?): Double {
        val p = element as? JsonPrimitive ?: return 0.0
        if (p.isString) return 0.0
        // NaN, infinities, negatives and amounts above 1e9 all collapse to 0.0.
        return p.content.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 && it <= 1.0e9 } ?: 0.0
    }

    /** A boolean flag: a real (non-string) json `true`/`false`. */
    fun bool(element: JsonElement?): Boolean? {
        val p = element as? JsonPrimitive ?: return null
        if (p.isString) return null
        // A JSON null or 1 gives null, not false.
        return when (p.content) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /** A bare string scalar (no length cap — callers bound it). */
    fun string(element: JsonElement?): String? {
        val p = element as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    /** A trimmed, non-empty display label of at most [max] chars, or null (the caller supplies the fallback). */
    fun label(element: JsonElement?, max: Int): String? =
        string(element)?.trim()?.takeIf { it.isNotEmpty() && it.length <= max }

    /** Clamp a server-supplied time into the readable, non-wrapping range. */
    fun stamp(value: Long): Long = value.coerceIn(0L, MAX_WHOLE)
}
