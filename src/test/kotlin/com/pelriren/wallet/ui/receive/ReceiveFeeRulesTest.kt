/*
 * Checks how ReceiveModel compares a Lightning setup fee to the user's cap, and how fees are
 * rounded and disclosed. A fake engine quotes 499,001 msat, which rounds up to 500 sats. The same
 * quote is refused under a 499 cap and accepted at 500.
 */
package com.pelriren.wallet.ui.receive

import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.ReceiveQuote
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ReceiveFeeRulesTest {
    /**
     * Unconfined dispatchers run the model's work in place, so requestQuote has finished by the
     * time it returns. The model is made Ready and given an amount of 5000 before a quote is asked
     * for.
     */
    private fun model(capSats: Long) = ReceiveModel(
        FakeWalletEngine().apply { scriptedJitFeeMsat = 499_001 }, CoroutineScope(Dispatchers.Unconfined),
        Dispatchers.Unconfined, Dispatchers.Unconfined, locale = Locale.US, maxJitFeeSats = { capSats },
    ).apply { onEngineState(EngineState.Ready); setAmount("5000") }

    @Test
    fun theCapComparesTheFeeRoundedUpToWholeSats() = runBlocking {
        // 499,001 msat rounds up to 500 sats, which is above 499. No quote is kept, and the error
        // names both numbers.
        val under = model(499).apply { requestQuote() }
        assertNull(under.quote.value)
        assertEquals("the provider wants 500 sats to open your lane — above your 499-sat cap (Settings → Spending)", under.errorText.value)
        // A fee equal to the cap is allowed.
        val at = model(500).apply { requestQuote() }
        assertNotNull(at.quote.value)
        assertNull(at.errorText.value)
    }

    @Test
    fun feesRoundUpToWholeSats() {
        // Rounding goes up to whole sats: 1,000 msat gives 1, 1,001 msat gives 2, 2,500 msat gives
        // 3, and 0 stays 0.
        assertEquals(listOf(0L, 1L, 1L, 2L, 3L), listOf(0L, 1L, 1000L, 1001L, 2500L).map(::feeSatsRoundedUp))
        assertEquals("Setup: this payment opens your channel — the provider keeps 1 sats.", jitFeeDisclosure(ReceiveQuote("lntbs1x", 1), Locale.US))
        // A zero fee produces no disclosure line.
        assertNull(jitFeeDisclosure(ReceiveQuote("lntbs1x", 0), Locale.US))
    }
}
