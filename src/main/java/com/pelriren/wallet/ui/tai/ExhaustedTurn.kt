package com.pelriren.wallet.ui.tai

/** The turn chain is exhausted: every lane was tried and failed. */
internal class ExhaustedTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Exhausted {
  /**
   * There are two attempts, both with empty details. The first lane reports quota and the stub
   * lane reports unavailable. The call is never read.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Exhausted =
      TaiTurnOutcome.Exhausted(
          attempts =
              listOf(
                  TaiAttempt(route = "anthropic:claude-opus-5", failClass = "quota", reason = ""),
                  TaiAttempt(route = "local:stub-echo:v1", failClass = "unavailable", reason = ""),
              )
      )
}
