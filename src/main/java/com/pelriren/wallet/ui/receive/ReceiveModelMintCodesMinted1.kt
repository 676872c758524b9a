package com.pelriren.wallet.ui.receive

/** Mint the receive codes — fresh, single-use. */
suspend fun ReceiveModel.mintCodes() {
      // Re-mint on each presentation — never cache a reusable code.
      val minted = gated { engine -> engine.receiveJitVariable() }
      // Each request waits for the previous one to finish on IO.
      val address = gated { engine -> engine.onchainAddress() }
      val terms = gated { engine -> engine.laneTerms() }
      val offer = gated { engine -> engine.bolt12Offer("") }
      // All four codes are published in one assignment, and any of them is null when no engine is
      // present.
      _qr.value = QrState(
        minted = minted,
        jitAddress = address,
        jitTerms = terms,
        offer = offer,
      )
}
