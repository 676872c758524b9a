package com.pelriren.wallet.ui.tai

/** An `Answered` turn from the Anthropic lane with a fixed answer about sats. */
internal class AnsweredAnthropicTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered {
  /**
   * The call is never read, so every turn gets this same answer, lane and provider.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Answered =
      TaiTurnOutcome.Answered(
          text = "A sat is the smallest unit of bitcoin — one hundred millionth of a coin.",
          route = "anthropic:claude-opus-5",
          model = "claude-opus-5",
      )
}
