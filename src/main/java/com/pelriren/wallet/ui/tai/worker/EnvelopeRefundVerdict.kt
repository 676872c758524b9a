package com.pelriren.wallet.ui.tai.worker

/**
 * A successful refund carries the remaining msat after it.
 */
sealed interface EnvelopeRefundVerdict {
  data class Refunded(val remainingMsat: Long) : EnvelopeRefundVerdict

  data class Refused(val refusal: EnvelopeRefusal) : EnvelopeRefundVerdict
}
