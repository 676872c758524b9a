/*
 * Parses a "source:model" route into a known source and model, and derives user-facing names from
 * them. friendlyName is fixed per source except LOCAL, which shows the model. framedFriendlyName
 * differs from it only for a non-Llama local model, which goes through isolatedNameSpan.
 */
package com.pelriren.money

data class TaiRouteLabel(
    val source: Source,
    val model: String,
) {
    enum class Source(val wire: String) {
        ANTHROPIC("anthropic"),
        OPENAI("openai"),
        LOCAL("local"),
        HEKTE("hekte"),
    }

    val friendlyName: String
        get() = when (source) {
            Source.ANTHROPIC -> "Claude"
            Source.OPENAI -> "GPT"
            Source.LOCAL ->
                if (model.lowercase().startsWith("llama")) "your Llama" else "your $model"
            Source.HEKTE -> "Hekte"
        }

    /**
     * User-facing name in which a local model name is wrapped in an isolated span.
     */
    val framedFriendlyName: String
        get() = when (source) {
            Source.LOCAL ->
                if (model.lowercase().startsWith("llama")) "your Llama"
                else "your ${isolatedNameSpan(model, MAX_SPAN_CHARS)}"
            else -> friendlyName
        }

    companion object {
        const val MAX_VALUE_CHARS = 120

        /**
         * The same cap is used by TaiMarketModelName and framedFriendlyName.
         */
        const val MAX_SPAN_CHARS = 80

        /**
         * Parses "source:model"; returns null for an unknown source or an empty model.
         */
        fun parse(route: String): TaiRouteLabel? {
            // Splits at the first colon, so "local:llama:7b" yields model "llama:7b".
            val sep = route.indexOf(':')
            if (sep < 0) return null
            val model = route.substring(sep + 1)
            // The empty model is rejected before the source lookup, so "openai:" gives null.
            if (model.isEmpty()) return null
            // The wire match is exact and case-sensitive, so "OpenAI:gpt" gives null.
            val source = Source.entries.find { it.wire == route.substring(0, sep) } ?: return null
            return TaiRouteLabel(source, model)
        }
    }
}
