package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.ui.tai.FakeTaiCompanionClient
import com.pelriren.wallet.ui.tai.TaiTurnOutcome

/** A narrative-free answer (no ⟨token⟩s, no bindings): the plain-text path. */
internal val chatPreviewOutcome: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = {
  TaiTurnOutcome.Answered(
    answerText = "A sat is the smallest unit of bitcoin.",
    source = "anthropic:claude-opus-5",
    verified = "claude-opus-5",
    cost = WalletTurnCost(usdEstimate = 0.03, requestCount = 2),
  )
}
