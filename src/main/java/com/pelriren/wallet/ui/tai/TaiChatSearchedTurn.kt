package com.pelriren.wallet.ui.tai

/**
 * The searched scenario: a turn whose search tool ran, with one source found
 * by search and one page the model fetched.
 */
val taiChatSearchedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        answer = "Today's biggest story is the summit — three outlets lead with it this hour.",
        model = "anthropic:claude-opus-5",
        servedBy = "claude-opus-5",
        costMsat = 2,
        searches = TaiSearchTrail(
            attested = true,
            quotes = listOf("top news story today"),
            sources = listOf(
                TaiSearchSource(
                    "https://www.npr.org/sections/news",
                    "News: U.S. and World News Headlines : NPR",
                    "3 hours ago",
                    ask = "search",
                ),
                // A page the model opened rather than found in a search result.
                TaiSearchSource("https://apnews.com/hub/world-news", "World News", null, ask = "fetch"),
            ),
        ),
    )
}
