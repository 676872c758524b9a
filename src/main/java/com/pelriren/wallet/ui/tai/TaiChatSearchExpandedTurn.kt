package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost

/**
 * The search-expanded scenario: a searched turn whose trail carries both
 * search results and a page the model fetched, plus one fetch that failed.
 */
val taiChatSearchExpandedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        text = "Three outlets lead with the summit this hour.",
        route = "anthropic:claude-opus-5",
        model = "claude-opus-5",
        cost = WalletTurnCost(paidMsat = 5),
        search = TaiSearchTrail(
            searched = true,
            queries = listOf("top news story today"),
            sources = listOf(
                TaiSearchSource(
                    "https://www.npr.org/sections/news",
                    "News: U.S. and World News Headlines : NPR",
                    "3 hours ago",
                    via = "search",
                ),
                // A page the model opened rather than found in a search result.
                TaiSearchSource("https://apnews.com/hub/world-news", "World News", null, via = "fetch"),
                TaiSearchSource("https://reuters.com/world", null, "1 hour ago", via = "search"),
            ),
            // A source the fetch tool could not reach.
            failures = listOf(TaiSearchFailure("web_fetch", "url_not_accessible")),
        ),
    )
}
