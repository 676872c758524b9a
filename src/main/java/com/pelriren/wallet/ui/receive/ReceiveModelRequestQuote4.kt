package com.pelriren.wallet.ui.receive

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** `requestQuote`: mints a BOLT11 quote for [sats] and publishes it unless its fee breaks the cap. */
suspend fun ReceiveModel.requestQuote(
    sats: Long?,
    generation: Int = walletGeneration,
) {
    // A null amount leaves every state untouched.
    if (sats == null) return
    // With no engine, nothing is published and the error text is kept as is.
    val quote = gated { engine -> engine.receiveBolt11(sats, "") } ?: return
    // The cap comes from the requested amount, not from the quoted fee.
    val cap = feeCap(sats)
    val fee = quote.feesSat
    withContext(Dispatchers.Main) {
        // Checked after the await: the wallet could have been
        // locked/replaced while the quote minted.
        if (generation != walletGeneration) return@withContext
        // Fee ceiling enforced, not just displayed (a zero cap means none):
        // refuse the invoice; the QR is never drawn.
        if (fee != null && cap > 0 && feeSatsRoundedUp(fee) > cap) {
            // On refusal, any earlier quote stays in _quote.
            _errorText.value = feeCapRefusal(fee, cap, locale)
        } else {
            _quote.value = QuoteState(
                quote = quote,
                mintedAtEpochSeconds = nowEpochSeconds(),
              )
            // Clears an earlier fee-cap refusal once a quote is accepted.
            _errorText.value = null
        }
    }
}
