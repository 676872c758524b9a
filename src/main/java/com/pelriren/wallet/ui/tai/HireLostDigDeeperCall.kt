package com.pelriren.wallet.ui.tai

/** A dig-deeper submit that starts digging under poll id `e1`. */
internal class HireLostDigDeeperCall :
    suspend (FakeTaiCompanionClient.DigDeeperCall) -> TaiDigDeeperWire.SubmitVerdict.Digging {
  /**
   * This is identical to HiredAnswerDigDeeperCall: poll id e1 with a 60 ms interval, whatever the
   * call holds.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.DigDeeperCall): TaiDigDeeperWire.SubmitVerdict.Digging =
      TaiDigDeeperWire.SubmitVerdict.Digging(pollId = "e1", intervalMs = 60L)
}
