package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.tai.FakeTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiTurnOutcome

/** An answered turn comparing this month's model spend with last month's. */
internal val degradedPreviewOutcome: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = {
  TaiTurnOutcome.Answered(
    text =
      "You've spent ⟨A1⟩ on models this month — " +
        "⟨V1|more:more than|less:less than|same:about the same as⟩ last month's ⟨A2⟩ (⟨R1⟩).",
    route = "anthropic:claude-opus-5",
    model = "claude-opus-5",
    wallet = WalletJson.parse(
      """{"plan":{"queries":[""" +
        """{"id":"q1","source":"ai_spend","filter":{"period":{"rel":"this_month"}},"op":{"agg":"sum"}},""" +
        """{"id":"q2","source":"ai_spend","filter":{"period":{"rel":"last_month"}},"op":{"agg":"sum"}},""" +
        """{"id":"c1","compare":{"a":"q1","b":"q2"}}],""" +
        """"bind":{"A1":"q1.usd","A2":"q2.usd","V1":"c1.verdict","R1":"c1.change_pct"}}}""",
    ),
    cost = WalletTurnCost(usdEstimate = 0.02),
  )
}
