package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.tai.FakeTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiTurnOutcome

/** A narrative-free answer (no ⟨token⟩s, no bindings): the plain-text path. */
internal val chatPreviewOutcome: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = {
  TaiTurnOutcome.Answered(
    text = "A sat is the smallest unit of bitcoin.",
    route = "anthropic:claude-opus-5",
    model = "claude-opus-5",
    cost = WalletTurnCost(usdEstimate = 0.03),
  )
}
