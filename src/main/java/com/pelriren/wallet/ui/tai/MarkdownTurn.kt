package com.pelriren.wallet.ui.tai

/**
 * An `Answered` turn carrying markdown: a heading, a bulleted list, inline emphasis, and a
 * fenced code block, to exercise block/span rendering on the bubble.
 */
internal class MarkdownTurn : suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered {
  /**
   * Double newlines separate the heading, the paragraph, the list and the fence, which is tagged
   * text. The answer comes over the stub lane.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.TurnCall): TaiTurnOutcome.Answered =
      TaiTurnOutcome.Answered(
          text =
              "## How electricity works\n\n" +
                  "Electricity is the **movement of electric charge**.\n\n" +
                  "- **Atoms** have a nucleus\n" +
                  "- *Electrons* carry the charge\n\n" +
                  "```text\nV = I x R\n```",
          route = "local:stub-echo:v1",
          model = "stub-echo",
      )
}
