package com.pelriren.wallet.ui.tai

/** Models the hire's delivery being lost: every poll answers `Unknown`. */
internal class HireLostPollCall : suspend (String) -> TaiDigDeeperWire.PollVerdict.Unknown {
  /**
   * The poll id is ignored, and this poll never returns Done.
   */
  override suspend fun invoke(pollId: String): TaiDigDeeperWire.PollVerdict.Unknown =
      TaiDigDeeperWire.PollVerdict.Unknown
}
