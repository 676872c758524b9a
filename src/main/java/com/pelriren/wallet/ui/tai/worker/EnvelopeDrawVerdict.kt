/*
 * A draw yields its id and the remaining msat, or a refusal.
 */
package com.pelriren.wallet.ui.tai.worker

sealed interface EnvelopeDrawVerdict {
  data class Drawn(val drawId: String, val remainingMsat: Long) : EnvelopeDrawVerdict

  data class Refused(val refusal: EnvelopeRefusal) : EnvelopeDrawVerdict
}
