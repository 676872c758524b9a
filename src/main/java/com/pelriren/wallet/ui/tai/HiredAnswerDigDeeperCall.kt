package com.pelriren.wallet.ui.tai

/** A dig-deeper submit that starts digging under poll id `e1`. */
internal class HiredAnswerDigDeeperCall :
    suspend (FakeTaiCompanionClient.DigDeeperCall) -> TaiDigDeeperWire.SubmitVerdict.Digging {
  /**
   * This always returns escalation e1 with a 60-second ETA. The submitted call is not read.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.DigDeeperCall): TaiDigDeeperWire.SubmitVerdict.Digging =
      TaiDigDeeperWire.SubmitVerdict.Digging(escalation = "e1", etaSecs = 60L)
}
