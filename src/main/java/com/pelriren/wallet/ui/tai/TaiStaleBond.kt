package com.pelriren.wallet.ui.tai

/** An endpoint and the companion id bonded to it. */
data class TaiStaleBond(val endpoint: String, val companionId: String)
