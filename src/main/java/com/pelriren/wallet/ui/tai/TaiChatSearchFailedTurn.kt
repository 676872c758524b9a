package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost

/**
 * The search-failed scenario: the search tool ran out of uses, so the answer
 * falls back on what the model already knows.
 */
val taiChatSearchFailedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        text = "From what I know (I couldn't check today's sources): markets closed mixed yesterday.",
        route = "anthropic:claude-opus-5",
        model = "claude-opus-5",
        cost = WalletTurnCost(paidMsat = 0),
        search = TaiSearchTrail(
            searched = false,
            failures = listOf(TaiSearchFailure("web_search", "max_uses_exceeded")),
        ),
    )
}
