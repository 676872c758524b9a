package com.pelriren.wallet.ui.tai

/**
 * The search-failed scenario: the search tool ran out of uses, so the answer
 * falls back on what the model already knows.
 */
val taiChatSearchFailedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        answer = "From what I know (I couldn't check today's sources): markets closed mixed yesterday.",
        model = "anthropic:claude-opus-5",
        servedBy = "claude-opus-5",
        costMsat = 0,
        searches = TaiSearchTrail(
            attested = false,
            failures = listOf(TaiSearchFailure("web_search", "max_uses_exceeded")),
        ),
    )
}
