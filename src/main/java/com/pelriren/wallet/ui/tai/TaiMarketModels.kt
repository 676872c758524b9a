package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/// The model names your companion declared, and the models the market has
/// been seen quoting, parsed from the `market_models` tree.
///
/// `lastSeen` of an observed model is nullable; a `null` means the time it was
/// seen is unknown.
data class TaiMarketModels(
    val declared: List<String>,
    val observed: List<TaiObservedMarketModel>,
    /// The companion's note about the catalog, quoted as-is.
    val note: String?,
) {
    /// Every model a row is offered for: declared first, then observed,
    /// de-duplicated, keeping only declarable names, capped at [MAX_ROWS].
    ///
    /// Cached per (immutable) instance.
    val rows: List<String> by lazy {
        val out = LinkedHashSet<String>()
        // Declared names come first, so a name that is both declared and observed keeps its
        // declared position. The set keeps only the first copy of each name.
        for (m in declared + observed.map { it.model }) {
            if (TaiPickLaw.isDeclarable(m)) out.add(m)
            // The cap is checked after the add, so the loop stops at exactly MAX_ROWS distinct
            // names. Names that are not declarable never count toward it.
            if (out.size >= MAX_ROWS) break
        }
        out.toList()
    }

    /// The market observation of a model, or `null` if it was never seen.
    fun observation(label: String): TaiObservedMarketModel? =
        observed.firstOrNull { it.model == label }

    /// Whether this model is one the market has never been seen quoting.
    fun isDeclaredOnly(label: String): Boolean = observation(label) == null

    companion object {
        /// The most rows the selector offers.
        const val MAX_ROWS = 24

        /// Null if the object has no `market_models` tree, or the tree has
        /// neither a `declared` nor an `observed` array. An empty catalog is a
        /// real answer and is not the same as no catalog.
        fun parse(obj: JsonObject): TaiMarketModels? {
            // A `market_models` value that is not an object counts as no catalog.
            val tree = obj["market_models"] as? JsonObject ?: return null
            val declared = tree["declared"] as? JsonArray
            val observed = tree["observed"] as? JsonArray
            // Either array alone is enough for a catalog, even an empty one. Only when both are
            // missing or not arrays is the answer null.
            if (declared == null && observed == null) return null
            return TaiMarketModels(
                // Only string entries are kept.
                declared = declared?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                    ?: emptyList(),
                observed = observed?.mapNotNull { el ->
                    val e = el as? JsonObject ?: return@mapNotNull null
                    // An observed entry with no `model` string is dropped rather than shown as a
                    // blank row.
                    val model = e.string("model") ?: return@mapNotNull null
                    // `last_seen` is in epoch seconds.
                    TaiObservedMarketModel(model, e.long("last_seen"))
                } ?: emptyList(),
                note = tree.string("note"),
            )
        }
    }
}
