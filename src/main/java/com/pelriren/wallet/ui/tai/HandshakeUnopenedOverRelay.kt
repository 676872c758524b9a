package com.pelriren.wallet.ui.tai

import java.io.IOException

  /**
   * Thrown when the mailbox carries a handshake reply that does not open under the bond.
   */
  class HandshakeUnopenedOverRelay :
    IOException(
      "the mailbox carried a handshake reply that did not open under the bond — an unauthenticated road may not say the bond is refused",
    )
