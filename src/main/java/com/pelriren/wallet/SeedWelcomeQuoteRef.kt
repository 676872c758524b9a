/*
 * Callable wrapper forwarding each quote to the held SeedWelcomeModel's onQuote, returning its
 * result.
 */
package com.pelriren.wallet

import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.ui.seedwelcome.SeedWelcomeModel

internal class SeedWelcomeQuoteRef(private val receiver: SeedWelcomeModel) {
    operator fun invoke(quote: SeedSweepQuote) = receiver.onQuote(quote)
}
