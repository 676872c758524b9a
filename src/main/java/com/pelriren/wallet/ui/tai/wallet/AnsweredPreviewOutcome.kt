package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.tai.FakeTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiTurnOutcome

/** An answered turn whose plan sums this month's model spend. */
internal val answeredPreviewOutcome: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = {
  TaiTurnOutcome.Answered(
    text = "You've spent ⟨A1⟩ on models this month.",
    route = "anthropic:claude-opus-5",
    model = "claude-opus-5",
    wallet = WalletJson.parse(
      """{"plan":{"queries":[{"id":"q1","source":"ai_spend",""" +
        """"filter":{"period":{"rel":"this_month"}},"op":{"agg":"sum"}}],""" +
        """"bind":{"A1":"q1.usd"}}}""",
    ),
    cost = WalletTurnCost(usdEstimate = 0.02),
  )
}
