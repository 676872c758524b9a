/*
 * Callable wrapper forwarding each quote to the held GuestImportModel's onQuote, returning its
 * result.
 */
package com.pelriren.wallet

import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.ui.seedwelcome.GuestImportModel

internal class SweepInConfirmQuoteRef(private val receiver: GuestImportModel) {
    operator fun invoke(quote: SeedSweepQuote) = receiver.onQuote(quote)
}
