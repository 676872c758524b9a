package com.pelriren.wallet.ui.tai

// Default handshake of the fake: a scripted exchange waiting on a fixed short code for 120 seconds.
internal val defaultHandshakeScript: suspend (TaiPairPayload) -> AwaitingConfirmation = { payload ->
    AwaitingConfirmation(TaiPendingPairing(TaiPairExchange.scripted(payload), "042135", 120L))
}
