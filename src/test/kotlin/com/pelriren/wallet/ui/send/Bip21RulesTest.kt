/*
 * Pins the plain parsing and routing rules for pasted bitcoin: links, without any UI. parseBip21
 * yields the address, lightning part and amount in sats. routePaste chooses what the send flow
 * does with a pasted string.
 */
package com.pelriren.wallet.ui.send

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Bip21RulesTest {
    @Test
    fun aBitcoinLinkIsReadIntoAddressLightningAndSats() {
        // The scheme matches in capitals too. 0.00012345 BTC = 12,345 sats, and unknown keys such
        // as label are ignored.
        assertEquals(Bip21Uri("tb1qa", "lntbs1x", 12_345), parseBip21("BITCOIN:tb1qa?amount=0.00012345&label=x&lightning=lntbs1x"))
        // 0.000000016 BTC is 1.6 sats and reads as 2.
        assertEquals(2L, parseBip21("bitcoin:tb1qa?amount=0.000000016")!!.amountSats)
        // Negative, zero, non-numeric, overflowing and above-supply amounts drop only the amount.
        // The link itself still parses.
        for (bad in listOf("-1", "0", "abc", "1e300", "21000001")) assertNull(bad, parseBip21("bitcoin:tb1qa?amount=$bad")!!.amountSats)
        assertEquals(Bip21Uri(null, "lntbs1x", null), parseBip21("bitcoin:?lightning=lntbs1x"))
        // A bare address is not a link, so parseBip21 gives null.
        assertNull(parseBip21("tb1qa"))
    }

    @Test
    fun aBitcoinLinkRoutesByItsLightningPartFirst() {
        // When a link carries a lightning part, routing goes by that part and ignores the on-chain
        // address.
        assertEquals(PasteRoute.Invoice("lntbs1x"), routePaste("bitcoin:tb1qa?amount=0.001&lightning=lntbs1x"))
        assertEquals(PasteRoute.Offer("lno1x"), routePaste("bitcoin:tb1qa?lightning=lno1x"))
        // The trailing lambda marks a string as the wallet's own offer, which turns the route into
        // the OWN_OFFER refusal.
        assertEquals(PasteRoute.Refused(SendCopy.OWN_OFFER), routePaste("bitcoin:tb1qa?lightning=lno1x") { it == "lno1x" })
        // Surrounding whitespace and a zero-width space are trimmed. 0.001 BTC = 100,000 sats,
        // flagged as coming from a link.
        assertEquals(PasteRoute.OnchainCandidate("tb1qa", 100_000, fromBip21 = true), routePaste(" bitcoin:tb1qa?amount=0.001\u200B"))
        assertEquals(PasteRoute.Refused(SendCopy.BIP21_EMPTY), routePaste("bitcoin:?amount=1"))
    }
}
