/*
 * Pairs the Tai tab's Companion page with a StandInCompanion and then forgets it. The first test
 * pastes an offer and matches the code. It holds the companion back until after the phone
 * confirms, and then checks the saved bond against the companion's own record. The second test
 * forgets the pairing and checks that both the phone's bond and the companion's side are gone.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing and forgetting, from the Tai tab's Companion page against the stand-in companion. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionPairingTest {
    private val compose = createEmptyComposeRule()
    private val rule = AppRule { walletOnDisk(it); PhoneLock.set(it) }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)
    private val companion = StandInCompanion()

    @After fun close() {
        app.close()
        companion.close()
    }

    @Test
    fun pairsWithAPastedPayloadOnceBothSidesConfirm() {
        app.pasteOffer(companion, compose)
        // The companion has produced a code only once the phone's pair request has reached it.
        compose.waitWithMain { companion.pendingCode() != null }
        app.shows(TaiPairingCodec.displayCode(companion.pendingCode()!!))
        app.tap("It matches")
        // Autoapprove is off here, so after the user confirms, the phone waits and the companion
        // stays unbonded until approve is called.
        app.shows(CompanionPairingModel.WAITING_COMPANION_TEXT)
        assertFalse(companion.bonded)
        companion.approve()
        compose.seen(CompanionPairingModel.PAIRED_BANNER_TEXT)
        val link = app.bond().current()!!
        // The saved link must agree with the companion's side: the wire version, its id, its one
        // route, and the device id it bonded.
        assertTrue(link.isWireV2)
        assertEquals(companion.companionId, link.companionId)
        assertEquals(listOf(StandInCompanion.ROUTE), link.routes)
        assertEquals(link.deviceId, companion.bondedDeviceId)
    }

    @Test
    fun forgettingRevokesOnBothSides() {
        // pairWith turns autoapprove on, so the bond is complete on both sides before the forget.
        app.pairWith(companion, compose)
        assertTrue(companion.bonded)
        app.tap("Forget this companion")
        app.tap("Forget")
        compose.seen(CompanionPairingModel.FORGOT_BOTH_SIDES_TEXT)
        // After forgetting, the phone holds no link and the companion no longer holds the bond.
        assertNull(app.bond().current())
        assertFalse(companion.bonded)
    }
}
