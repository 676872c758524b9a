package com.pelriren.wallet.ui.tai

/**
 * The search-expanded scenario: a searched turn whose trail carries both
 * search results and a page the model fetched, plus one fetch that failed.
 */
val taiChatSearchExpandedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        answer = "Three outlets lead with the summit this hour.",
        model = "anthropic:claude-opus-5",
        servedBy = "claude-opus-5",
        costMsat = 5,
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
                TaiSearchSource("https://reuters.com/world", null, "1 hour ago", ask = "search"),
            ),
            // A source the fetch tool could not reach.
            failures = listOf(TaiSearchFailure("web_fetch", "url_not_accessible")),
        ),
    )
}
