/*
 * A check either passes, carrying the remaining msat, or is refused.
 */
package com.pelriren.wallet.ui.tai.worker

sealed interface EnvelopeCheckVerdict {
  data class Allowed(val remainingMsat: Long) : EnvelopeCheckVerdict

  data class Refused(val refusal: EnvelopeRefusal) : EnvelopeCheckVerdict
}
