package com.pelriren.wallet.ui.tai

/** An `Answered` turn from the Anthropic lane for the lost-hire preview. */
internal class HireLostTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered {
  /**
   * This returns the same output as HiredAnswerTurn. Only the poll verdict sets the lost-hire and
   * hired-answer previews apart.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Answered =
      TaiTurnOutcome.Answered(
          text = "A channel is a two-party ledger on Lightning.",
          route = "anthropic:claude-opus-5",
          model = "claude-opus-5",
      )
}
