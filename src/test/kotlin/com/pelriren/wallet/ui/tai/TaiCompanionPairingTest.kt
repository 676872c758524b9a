package com.pelriren.wallet.ui.tai

import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.AppRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing and forgetting, from the app's own models against the stand-in companion. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionPairingTest {
    @get:Rule val app = AppRule()
    private val companion = StandInCompanion()

    @After fun close() = companion.close()

    @Test
    fun pairsWithAPastedPayloadOnceBothSidesConfirm() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pairing.setPasted(companion.offerPairing())
        assertTrue(phone.pairing.pairAndAwait())
        val pending = phone.pairing.pending.value!!
        assertEquals(companion.pendingCode(), pending.code)
        assertTrue(phone.pairing.confirmAndAwait())
        assertTrue(phone.pairing.waitingCompanion.value)
        assertFalse(companion.bonded)
        companion.approve()
        until { phone.bond.current() != null }
        val link = phone.bond.current()!!
        assertTrue(link.isWireV2)
        assertEquals(companion.companionId, link.companionId)
        assertEquals(listOf(StandInCompanion.ROUTE), link.routes)
        assertEquals(link.deviceId, companion.bondedDeviceId)
    }

    @Test
    fun forgettingRevokesOnBothSides() = runBlocking {
        val phone = TaiCompanionPhone(app.context)
        phone.pair(companion)
        assertTrue(companion.bonded)
        assertTrue(phone.pairing.forgetAndAwait())
        assertEquals(CompanionPairingModel.FORGOT_BOTH_SIDES_TEXT, phone.pairing.forgetNote.value)
        assertNull(phone.bond.current())
        assertFalse(companion.bonded)
    }
}
