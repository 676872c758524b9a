/*
 * Checks the money text helpers against fixed examples, from unit display and digit grouping to
 * fiat rounding and the cleaning of notes and typed input.
 */
package com.pelriren.money

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class AmountsTest {
    @Test
    fun amountsReadInTheChosenUnit() {
        assertEquals("1,234,567 sats", amountDisplay(1_234_567, btc = false))
        assertEquals("0.01234567 BTC", amountDisplay(1_234_567, btc = true))
        // Trailing zeros are dropped: 150,000,000 sats reads as 1.5, not 1.50000000.
        assertEquals("1.5", btcFormatted(150_000_000))
        assertFailsWith<IllegalArgumentException> { satsFormatted(-1) }
    }

    @Test
    fun fiatAndNotesAreSanitised() {
        assertEquals("≈ 100,000.00 EUR", fiatDisplay(100_000.0, "EUR"))
        assertNull(fiatDisplay(Double.NaN, "EUR"))
        assertEquals("pay rent", sanitizedNote("  pay\u202E\n  rent "))
        // The letter and the second point are dropped, leaving 12.5.
        assertEquals("12.5", moneyInputFiltered("1a2.5.", decimals = true))
    }
}
