package com.pelriren.wallet.ui.tai

/** A pairing that is still waiting for confirmation. */
internal data class AwaitingConfirmation(val pending: TaiPendingPairing) : TaiPairOutcome
