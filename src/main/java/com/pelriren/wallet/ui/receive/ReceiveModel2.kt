package com.pelriren.wallet.ui.receive

/** Default suspend seam: always yields zero. */
internal val zeroSeam: suspend () -> Long = { 0L }
