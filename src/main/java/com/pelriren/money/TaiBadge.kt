package com.pelriren.money

/**
 * The answering route rendered above each agent bubble.
 */
data class TaiBadge(
    val text: String,
    val tone: Tone,
) {
    companion object {
        /** Spent from the user's own paid envelope. */
        const val ENVELOPE_MONEY_CLAUSE = "paid from your envelope"
        internal const val WELCOME_MONEY_CLAUSE = "on us"

        /**
         * Parse a TAI turn's route label into its badge, or null (no badge) when
         * [isTaiTurn] is false. [route] null = a bubble without a recorded route: it
         * renders "route unrecorded", never a guess.
         */
        fun forTurn(
            isTaiTurn: Boolean,
            route: String?,
            model: String? = null,
            welcomeFunded: Boolean = false,
        ): TaiBadge? {
            // A non-TAI turn gets no badge even when it carries a route.
            if (!isTaiTurn) return null
            // Known failure routes first; an else keeps an unrecognized route on the
            // fallback chain below.
            return when (route) {
                // Exact failure labels are matched before any parsing, so they can never be read
                // as a provider route.
                null -> TaiBadge("route unrecorded", Tone.UNKNOWN)
                "not-connected" -> TaiBadge("not answered — no companion paired", Tone.FAILURE)
                "companion-no-answer" -> TaiBadge("not answered — no reply in time", Tone.FAILURE)
                "companion-bad-reply" -> TaiBadge("not answered — a reply I couldn't trust", Tone.FAILURE)
                "companion-bond-refused" -> TaiBadge("not answered — your Mac didn't accept this phone", Tone.FAILURE)
                "companion-unreachable" -> TaiBadge("not answered — couldn't reach your companion", Tone.FAILURE)
                "phone-refused" -> TaiBadge("not sent — nothing left this phone", Tone.FAILURE)
                "routes-exhausted" -> TaiBadge("not answered — every route failed", Tone.FAILURE)
                "hire-lost" -> TaiBadge("not answered — the hire didn't come back", Tone.FAILURE)
                else -> when {
                    // Market-derived route: "answered by Hekte · <model>, as declared · <money clause>".
                    // A model that sanitizes to nothing falls back to the generic Hekte wording.
                    TaiRoute.isMarketDerived(route) -> {
                        // This shadows the parameter. A null or empty sanitized name falls back to
                        // plain "Hekte".
                        val model = TaiHekteDisclosure.sanitize(model)
                        val provenance = model?.let { isolatedNameSpan(it, 80) }
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { "Hekte · $it, as declared" }
                            ?: "Hekte"
                        // welcomeFunded only changes this branch, to "on us". A parsed HEKTE route
                        // always names the envelope.
                        TaiBadge(
                            text = "answered by $provenance · ${if (welcomeFunded) WELCOME_MONEY_CLAUSE else ENVELOPE_MONEY_CLAUSE}",
                            tone = Tone.EXTERNAL,
                        )
                    }

                    else -> {
                        // An unparseable route shows its sanitized text only if some code point is
                        // not whitespace, control or format. Otherwise it reads "route
                        // unrecorded", the same as a null route.
                        when (TaiRouteLabel.parse(route)?.source) {
                            TaiRouteLabel.Source.ANTHROPIC ->
                                TaiBadge(text = "answered by Claude · your key", tone = Tone.EXTERNAL)
                            TaiRouteLabel.Source.OPENAI ->
                                TaiBadge(text = "answered by GPT · your key", tone = Tone.EXTERNAL)
                            TaiRouteLabel.Source.LOCAL ->
                                TaiBadge(text = "${taiFramedRoute(route)} · free", tone = Tone.LOCAL)
                            TaiRouteLabel.Source.HEKTE ->
                                TaiBadge(text = "answered by Hekte · $ENVELOPE_MONEY_CLAUSE", tone = Tone.EXTERNAL)
                            // Unknown vocabulary: show the sanitized string verbatim rather
                            // than guess a family.
                            null -> sanitizedChatLine(route, 120)
                                .takeIf { line -> line.codePoints().anyMatch { !Character.isWhitespace(it) && Character.getType(it) != Character.CONTROL.toInt() && Character.getType(it) != Character.FORMAT.toInt() } }
                                ?.let { TaiBadge(it, Tone.UNKNOWN) }
                                ?: TaiBadge("route unrecorded", Tone.UNKNOWN)
                        }
                    }
                }
            }
        }
    }

    enum class Tone { EXTERNAL, LOCAL, FAILURE, UNKNOWN }
}
