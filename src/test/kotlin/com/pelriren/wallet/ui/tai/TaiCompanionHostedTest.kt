/*
 * Sets up a hosted companion from the Tai tab with one tap. StandInServers answers the
 * provisioning door's host with the hosted companion's handler. The test accepts consent, unlocks,
 * and matches the pairing code. It then checks that the bond reads as hosted and that the welcome
 * allowance was recorded. Finally it asks one question and erases the hosted copy from the Memory
 * page, checking the count of erased turns.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelriren.stubs.StandInCompanion
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.PhoneLock
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hosted companion, from the Tai tab: one-tap set-up through the provisioning door, then erasing its copy. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionHostedTest {
    private val compose = createEmptyComposeRule()
    private val rule = AppRule { walletOnDisk(it); PhoneLock.set(it) }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val app = TaiTabApp(compose)
    private val hosted = StandInCompanion(hosted = true, streams = false)

    @After fun close() {
        app.close()
        hosted.close()
    }

    @Test
    fun setUpThroughTheDoorThenEraseTheHostedCopy() {
        StandInServers.start()
        // Every path under DOOR_HOST goes to the hosted companion, so the app's door requests
        // reach it.
        StandInServers.route(TaiProvisioningDoor.DOOR_HOST, "/", hosted.handler)
        // Clears any allowance left from an earlier test, so the check below sees only what this
        // pairing set.
        TaiWelcomeAllowance.resetForTest()
        app.start()
        app.tap("Turn on tai")
        app.tap(TaiConsentStrings.ACCEPT)
        app.unlock()
        // The code exists only after the door has started pairing. The screen must then show the
        // same code in display form for the user to match.
        compose.waitWithMain { hosted.pendingCode() != null }
        app.shows(TaiPairingCodec.displayCode(hosted.pendingCode()!!))
        app.tap("It matches")
        app.shows(CompanionPairingModel.PAIRED_BANNER_TEXT, 20_000)
        assertTrue(TaiProvisioningDoor.isHosted(app.bond().current()!!))
        // The allowance recorded on the phone equals the one the hosted companion granted.
        assertEquals(StandInCompanion.WELCOME_ALLOWANCE_SAT, TaiWelcomeAllowance.current()?.allowanceSat)

        app.tap("Ask your first question")
        compose.type("on the hosted")
        compose.press(hasText("Send"))
        compose.seen("hosted the on")
        app.tap("Memory")
        app.tap("Erase tai's memory…")
        app.tap("Erase everything")
        compose.seen(TaiEraseWire.eraseHostedErasedSentence())
        // One question was asked, so the erase reports exactly one chat turn.
        assertEquals(1L, (app.model.taiMemory.hostedErase.value as TaiMemoryModel.HostedErase.Erased).chatTurns)
    }
}
