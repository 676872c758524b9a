package com.pelriren.wallet.ui.tai

// Default ask road of the fake: no worker road is scripted, so the ask is unreachable over the LAN.
internal val defaultAskScript: suspend (String, String) -> SealedOutcome.Unreachable = { endpoint, _ ->
    SealedOutcome.Unreachable(TaiRoad.Lan, UnsupportedOperationException("no worker road scripted for $endpoint"))
}
