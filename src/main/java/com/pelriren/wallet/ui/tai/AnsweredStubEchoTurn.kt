/*
 * Supplies a fixed Answered turn on the local stub route for any turn call.
 */
package com.pelriren.wallet.ui.tai

/** An `Answered` turn from the local stub lane. */
internal class AnsweredStubEchoTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered {
  /**
   * The call is never read, so the reply always reports three messages.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Answered =
      TaiTurnOutcome.Answered(
          text = "stub-echo here. I received 3 message(s).",
          route = "local:stub-echo:v1",
          model = "stub-echo",
      )
}
