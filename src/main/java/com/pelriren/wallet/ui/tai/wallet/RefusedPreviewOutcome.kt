package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.tai.FakeTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiTurnOutcome

/** An answered turn whose plan sums outbound payments to one counterparty, with no cost. */
internal val refusedPreviewOutcome: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = {
  TaiTurnOutcome.Answered(
    text = "You sent ⟨A1⟩ to Alice this month.",
    route = "anthropic:claude-opus-5",
    model = "claude-opus-5",
    wallet = WalletJson.parse(
      """{"plan":{"queries":[{"id":"q1","source":"payments",""" +
        """"filter":{"direction":"out","counterparty":{"name":"Alice"}},"op":{"agg":"sum"}}],""" +
        """"bind":{"A1":"q1"}}}""",
    ),
  )
}
