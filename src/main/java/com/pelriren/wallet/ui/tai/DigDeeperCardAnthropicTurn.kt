package com.pelriren.wallet.ui.tai

/** An `Answered` turn over the Anthropic lane for the DIG DEEPER card paths. */
internal class DigDeeperCardAnthropicTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered {
  /**
   * The answer, lane and provider are the same as in HireLostTurn and HiredAnswerTurn; the call is
   * ignored.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Answered =
      TaiTurnOutcome.Answered(
          text = "A channel is a two-party ledger on Lightning.",
          route = "anthropic:claude-opus-5",
          model = "claude-opus-5",
      )
}
