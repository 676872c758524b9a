package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost

/**
 * The searched scenario: a turn whose search tool ran, with one source found
 * by search and one page the model fetched.
 */
val taiChatSearchedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        text = "Today's biggest story is the summit — three outlets lead with it this hour.",
        route = "anthropic:claude-opus-5",
        model = "claude-opus-5",
        cost = WalletTurnCost(paidMsat = 2),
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
            ),
        ),
    )
}
