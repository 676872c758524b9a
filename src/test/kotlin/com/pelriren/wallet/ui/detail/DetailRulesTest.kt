/*
 * Calls paymentDetailDisplay directly on hand-built Payment values and checks the rows,
 * identifiers and flags it returns. Three payments are used: an inbound on-chain one confirmed at
 * height 100, an inbound Bolt11 one that carries a lane fee and a message, and a failed outbound
 * Bolt11 one, shown with and without a name for its code.
 */
package com.pelriren.wallet.ui.detail

import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a receipt lists: confirmations, the lane fee, the note, the identifiers, and when forgetting is offered. */
class DetailRulesTest {
    /**
     * Only the note, code, name and tip vary; the other arguments are fixed at false, 10,000,
     * Locale.US and UTC.
     */
    private fun show(p: Payment, note: String? = null, to: String? = null, name: String? = null, tip: Int? = null) =
        paymentDetailDisplay(p, note, to, name, false, tip, 10_000, Locale.US, ZoneOffset.UTC)

    /**
     * Gives the value of the first row with this label, or null, with no tip passed.
     */
    private fun Payment.row(label: String) = show(this).rows.firstOrNull { it.label == label }?.value

    @Test
    fun confirmationsFeeNoteAndIdentifiers() {
        val chain = Payment("k", true, PaymentStatus.Succeeded, 5_000_000, PaymentKind.Onchain, 1_000, null, "tx", 100, null, null)
        assertEquals(CONFIRMATIONS_NONE, chain.copy(confirmedHeight = null).row("Confirmations"))
        // With the payment at height 100: tip 102 gives 102 − 100 + 1 = 3, tip 105 gives the
        // settled text, and tip 99 sits below the block, so the tip counts as unknown.
        assertEquals("3", show(chain, tip = 102).rows.first { it.label == "Confirmations" }.value)
        assertEquals(CONFIRMATIONS_SETTLED, show(chain, tip = 105).rows.first { it.label == "Confirmations" }.value)
        assertEquals(CONFIRMATIONS_TIP_UNKNOWN, show(chain, tip = 99).rows.first { it.label == "Confirmations" }.value)
        assertEquals(listOf("Transaction id"), show(chain).identifiers.map { it.label })
        assertEquals("On-chain" to "received", chain.row("Type") to chain.row("Status"))

        val jit = Payment("h", true, PaymentStatus.Succeeded, 4_500_000, PaymentKind.Bolt11, 1_000, "pre", null, null, "for tea", 1_500)
        val shown = show(jit, note = "for tea")
        // The fee field 1,500 shows as −1.500 sats, divided by 1,000 to three decimals, as the
        // first row; the amount 4,500,000 becomes the headline +4,500 sats.
        assertEquals(DetailRow("Lane fee*", "−1.500 sats"), shown.rows.first())
        assertTrue(shown.laneFeeFootnote && shown.senderPrivacyLine && shown.hasNote)
        // The payment's own description fills Message, while the local note makes no Note row and
        // only sets hasNote.
        assertEquals("for tea" to null, jit.row("Message") to shown.rows.firstOrNull { it.label == "Note" }?.value)
        assertEquals(listOf("Payment id", "Proof of payment"), shown.identifiers.map { it.label })
        assertEquals("+4,500 sats", shown.headline)
        assertFalse(shown.removeOffered)

        val failed = Payment("f", false, PaymentStatus.Failed, 7_000_000, PaymentKind.Bolt11, 1_000, null, null, null, null, null)
        val unnamed = show(failed, to = "lnbc1code")
        assertTrue(unnamed.removeOffered)
        assertEquals(FAILED_WHY_FALLBACK, failed.row("Why"))
        // For an unnamed code, To is an identifier; with a name, the To row shows the name and the
        // code moves to the identifiers as "Receiving code".
        assertEquals(listOf("To", "Payment id"), unnamed.identifiers.map { it.label })
        val named = show(failed, to = "lnbc1code", name = "Mira")
        assertEquals("Mira" to listOf("Receiving code", "Payment id"), named.rows.first { it.label == "To" }.value to named.identifiers.map { it.label })
    }
}
