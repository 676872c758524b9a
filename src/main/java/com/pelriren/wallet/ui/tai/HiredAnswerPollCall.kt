package com.pelriren.wallet.ui.tai

/** A dig that delivers: a hired agent's deeper answer together with its paid-hire note. */
internal class HiredAnswerPollCall : suspend (String) -> TaiDigDeeperWire.PollVerdict.Done {
  /**
   * Any poll id gets this Done. The closing note in the answer repeats the 1000 sats from
   * paidSat, and fallback stays false.
   */
  override suspend fun invoke(pollId: String): TaiDigDeeperWire.PollVerdict.Done =
      TaiDigDeeperWire.PollVerdict.Done(
          text =
              "**Deeper:** a channel is a 2-of-2 multisig funding output whose balance moves off-chain; see " +
              "https://lightning.network/lightning-network-paper.pdf and https://bolts.dev/\n\n" +
              "— dug deeper by a hired agent on the market · 1000 sats from your envelope.",
          route = "hekte:market",
          fallback = false,
          hired =
              TaiDigDeeperWire.HiredNote(
                  worker = "ab12cd34ef",
                  paidSat = 1000L,
                  basis = "model_verdict",
              ),
      )
}
