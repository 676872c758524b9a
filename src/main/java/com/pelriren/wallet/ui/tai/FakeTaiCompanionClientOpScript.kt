package com.pelriren.wallet.ui.tai

// Default sealed-op road of the fake: the op never runs, the road is unreachable over the LAN.
internal val defaultOpScript: suspend (String) -> SealedOutcome.Unreachable = {
    SealedOutcome.Unreachable(TaiRoad.Lan, UnsupportedOperationException("no sealed op road scripted"))
}
