package com.pelriren.wallet.ui.tai

/** An `Answered` turn from the Anthropic lane for the hired-answer preview. */
internal class HiredAnswerTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered {
  /**
   * This returns the same output as HireLostTurn. Only the poll verdict tells the two previews
   * apart.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Answered =
      TaiTurnOutcome.Answered(
          text = "A channel is a two-party ledger on Lightning.",
          route = "anthropic:claude-opus-5",
          model = "claude-opus-5",
      )
}
