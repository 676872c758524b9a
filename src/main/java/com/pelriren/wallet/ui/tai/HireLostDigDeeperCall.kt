package com.pelriren.wallet.ui.tai

/** A dig-deeper submit that starts digging under poll id `e1`. */
internal class HireLostDigDeeperCall :
    suspend (FakeTaiCompanionClient.DigDeeperCall) -> TaiDigDeeperWire.SubmitVerdict.Digging {
  /**
   * This is identical to HiredAnswerDigDeeperCall: escalation e1 with a 60-second ETA, whatever the
   * call holds.
   */
  override suspend fun invoke(call: FakeTaiCompanionClient.DigDeeperCall): TaiDigDeeperWire.SubmitVerdict.Digging =
      TaiDigDeeperWire.SubmitVerdict.Digging(escalation = "e1", etaSecs = 60L)
}
