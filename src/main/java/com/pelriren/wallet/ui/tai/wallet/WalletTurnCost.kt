package com.pelriren.wallet.ui.tai.wallet

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.floor

/**
 * A turn's optional provider-reported cost: the keys of the turn's `cost` object
 * (`usd_estimate`, `paid_msat`, `web_searches` and `funding`), decoded opportunistically.
 * ANY key MAY be missing, and a key that is present but unreadable decodes to `null` rather than
 * rejecting the turn (absence is normal, never a warning at this layer; the wallet folds what
 * it can read and leaves the rest unreported).
 *
 * Units stay in their own units here: `usdEstimate` is the provider's float, `paidMsat` is msat.
 *
 * [funding] carries the funding tag from the `cost` object when present
 * (`"welcome"` next to zero amounts on the welcome turn).
 *
 * Values are capped at a sanity ceiling, so an absurd amount decodes to `null` instead of
 * reaching the wallet sums.
 */
data class WalletTurnCost(
    /** The provider's own USD estimate. */
    val usdEstimate: Double? = null,
    /** msat the node actually paid its upstream provider. */
    val paidMsat: Long? = null,
    /** Number of web searches the turn reported. */
    val webSearches: Long? = null,
    /**
     * Optional funding tag from the cost object. `"welcome"` marks a node-paid welcome turn.
     * This is a usage signal, NOT wallet value. `null` otherwise.
     *
     * Bounded (≤ [MAX_FUNDING_CHARS]): an empty, non-string or longer value decodes to `null`.
     */
    val funding: String? = null,
) {
    /**
     * True when the turn reports none of the three amounts. `funding` is deliberately NOT
     * part of this check.
     */
    fun isEmpty(): Boolean = usdEstimate == null && paidMsat == null && webSearches == null

    /** True when [funding] is the welcome tag. */
    val welcomeFunded: Boolean
        get() = funding == WELCOME_FUNDING

    companion object {
        /** The funding tag that marks the welcome turn. */
        internal const val WELCOME_FUNDING: String = "welcome"

        /** Hard ceiling on a decoded [funding] value, in UTF-16 `Char`s. */
        internal const val MAX_FUNDING_CHARS: Int = 32

        /**
         * Ceiling for web_searches, held as a Double so it compares directly with the decoded
         * number.
         */
        private const val MAX_COUNT = 1_000_000.0

        /**
         * Lift the cost from the turn's `provenance` JSON; `null` when the object or its
         * `cost` sub-object is absent. Absence stays blank, not an error.
         */
        fun fromProvenance(provenance: JsonObject?): WalletTurnCost? {
            // A `cost` that is present but not a JSON object (an array, string or null) is treated
            // the same as an absent one.
            val cost = provenance?.get("cost") as? JsonObject ?: return null
            // The funding tag is dropped on this path.
            return decode(cost).copy(funding = null)
        }

        /**
         * Pull the four keys off a `cost` JSON object. Each key is probed independently;
         * a non-finite, negative, past-ceiling or non-integer count is `null` (left
         * blank), never thrown. Absence of any one — or all — of them is normal; the integer
         * counts accept whole-number digits.
         */
        fun decode(cost: JsonObject): WalletTurnCost {
            // USD needs no whole-number check. NaN and infinities never reach here because
            // number() drops them, so only the sign and the 1e9 ceiling are tested.
            val usd = cost["usd_estimate"].number()?.takeIf { it >= 0.0 && it <= 1e9 }
            // 9e15 is below 2^53, so every whole Double up to it is exact and toLong() loses
            // nothing. 12.0 decodes to 12, while 1.5 or 1e16 decode to null.
            val paidMsat = cost["paid_msat"].number()?.let { msat ->
                if (msat >= 0.0 && msat <= 9e15 && msat == floor(msat)) msat.toLong() else null
            }
            val webSearches = cost["web_searches"].number()?.let { n ->
                if (n >= 0.0 && n <= MAX_COUNT && n == floor(n)) n.toLong() else null
            }
            // A non-empty JSON string of at most MAX_FUNDING_CHARS chars; anything else is null.
            val funding = (cost["funding"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
                ?.takeIf { it.isNotEmpty() && it.length <= MAX_FUNDING_CHARS }
            return WalletTurnCost(usd, paidMsat, webSearches, funding)
        }

        /**
         * A JSON number strictly, or `null`. String-shaped numerics are NOT coerced, and
         * `true`/`false` are not read as 1/0.
         */
        private fun JsonElement?.number(): Double? {
            val prim = this as? JsonPrimitive ?: return null // object/array → not a number
            // JsonNull is itself a JsonPrimitive, so it has to be turned away here. Quoted numbers
            // such as "12" are refused too.
            if (prim is JsonNull || prim.isString) return null
            val raw = prim.content // for a boolean this is "true"/"false" → toDoubleOrNull() null
            // Exponent forms parse, so 1e3 reads as 1000.0 and then meets the whole-number checks
            // like any other value.
            return raw.toDoubleOrNull()?.takeIf { it.isFinite() }
        }
    }
}
