/*
 * Tests, without any UI, how Home turns engine state, balances and payments into the text it
 * shows. balanceDisplay either gives an Unknown with a sentence and a flag, or a Known with a
 * headline, a state line, a fiat line and a channels flag. activityRowDisplay signs, tones and
 * dims one payment's row and counts down its expiry from a given clock. homeRows filters which
 * payments reach the list. Shared rates and a payment builder keep each case to one line.
 */
package com.pelriren.wallet.ui.home

import com.pelriren.money.BtcRates
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How Home words its balance and its activity rows. */
class HomeRulesTest {
    /**
     * Rates are 100,000 USD and 90,000 EUR per bitcoin, so 5,000 sats, which is 0.00005 BTC, comes
     * to 4.50 EUR or 5.00 USD.
     */
    private val rates = BtcRates(mapOf("USD" to 100_000.0, "EUR" to 90_000.0), 0)
    /**
     * Removes the Unicode directional isolate marks (U+2066 to U+2069), so amount and subtitle
     * text can be compared without any marks the display wraps around them.
     */
    private val strip = { s: String -> s.filter { it !in "\u2066\u2067\u2068\u2069" } }

    /**
     * Defaults to a succeeded-or-not Bolt11 payment of 1,234,000 msat, which is 1,234 sats. Only
     * on-chain payments get a 64-character string of 't', which the on-chain subtitle shows.
     */
    private fun pay(inbound: Boolean, status: PaymentStatus, kind: PaymentKind = PaymentKind.Bolt11, msat: Long? = 1_234_000L, at: Long = 1_000) =
        Payment("k".repeat(64), inbound, status, msat, kind, at, null, if (kind == PaymentKind.Onchain) "t".repeat(64) else null, null, null, null)

    @Test
    fun theBalanceSaysWhatIsKnownInTheChosenUnit() {
        // The expected output needs these fields to give a 5,000 sat headline, split as 3,000 on
        // lightning and 2,000 on bitcoin, with the channels door shown.
        val held = Balances(2_000, 2_000, 3_000, 1, 0)
        assertEquals(BalanceDisplay.Unknown(STARTING_SENTENCE, false), balanceDisplay(EngineState.Starting, null, false))
        assertEquals(BalanceDisplay.Unknown("error: gone", true), balanceDisplay(EngineState.Failed("gone"), null, false))
        val known = balanceDisplay(EngineState.Ready, held, false, Locale.US, rates, "EUR") as BalanceDisplay.Known
        assertEquals("5,000 sats", known.headline)
        assertEquals("3,000 on lightning · 2,000 on bitcoin", known.stateLine)
        assertEquals("≈ 4.50 EUR", known.fiatWhisper)
        assertTrue(known.channelsDoor)
        // JPY has no rate, so the fiat line falls back to USD: 0.00005 × 100,000 = 5.00. While
        // syncing, SYNCING_SENTENCE replaces the split line, and the true flag switches the
        // headline to BTC.
        val btc = balanceDisplay(EngineState.Syncing, held, true, Locale.US, rates, "JPY") as BalanceDisplay.Known
        assertEquals("0.00005 BTC", btc.headline)
        assertEquals(SYNCING_SENTENCE, btc.stateLine)
        assertEquals("≈ 5.00 USD", btc.fiatWhisper)
        // With all balances at zero, the state line is empty, there is no fiat line and no
        // channels door.
        val empty = balanceDisplay(EngineState.Ready, Balances(0, 0, 0, 0, 0), false, Locale.US, rates) as BalanceDisplay.Known
        assertEquals("" to null, empty.stateLine to empty.fiatWhisper)
        assertFalse(empty.channelsDoor)
        // Without rates there is no fiat line at all.
        assertNull((balanceDisplay(EngineState.Ready, held, false, Locale.US, null) as BalanceDisplay.Known).fiatWhisper)
    }

    @Test
    fun activityRowsSignTheirAmountsAndSayTheirState() {
        // An inbound success is signed "+" with the Arrived tone. 1,234 sats at 100,000 USD per
        // bitcoin is 1.234, shown as 1.23.
        val got = activityRowDisplay(pay(true, PaymentStatus.Succeeded), false, 2_000, Locale.US, rates, "USD")
        assertEquals("received" to "+1,234", got.title to strip(got.amount!!))
        assertEquals(AmountTone.Arrived to "≈ 1.23 USD", got.amountTone to got.fiat)
        // In BTC units, 1,234 sats reads 0.00001234 with a true minus sign. With no rates passed,
        // there is no fiat line.
        val sent = activityRowDisplay(pay(false, PaymentStatus.Succeeded), true, 2_000, Locale.US)
        assertEquals("sent" to "${TRUE_MINUS}0.00001234", sent.title to strip(sent.amount!!))
        assertNull(sent.fiat)
        // A failed payment keeps its amount unsigned, and its row is dimmed and muted.
        val lost = activityRowDisplay(pay(true, PaymentStatus.Failed), false, 2_000, Locale.US)
        assertEquals("failed to receive" to "1,234", lost.title to strip(lost.amount!!))
        assertTrue(lost.dimmed && lost.amountTone == AmountTone.Muted)
        // The clock is 3,600 past the payment's timestamp. The pending request then reads "6 days
        // left", and its subtitle starts with the kind.
        val waiting = activityRowDisplay(pay(true, PaymentStatus.Pending), false, 1_000 + 3_600, Locale.US)
        assertEquals("requested", waiting.title)
        assertTrue(waiting.subtitle, waiting.subtitle.startsWith("bolt11 · ") && waiting.subtitle.endsWith(" · waiting · 6 days left"))
        // An outbound on-chain payment that is still pending reads "sending", and its subtitle
        // carries the 't' string and ends with "confirming".
        val chain = activityRowDisplay(pay(false, PaymentStatus.Pending, PaymentKind.Onchain), false, 2_000, Locale.US)
        assertEquals("sending", chain.title)
        assertTrue(chain.subtitle, strip(chain.subtitle).startsWith("onchain · tttt") && chain.subtitle.endsWith(" · confirming"))
        // A pending inbound payment with no amount is dropped by homeRows, while the succeeded one
        // stays.
        val reusable = pay(true, PaymentStatus.Pending, msat = null)
        assertEquals(listOf(pay(true, PaymentStatus.Succeeded)), homeRows(listOf(reusable, pay(true, PaymentStatus.Succeeded))))
    }
}
