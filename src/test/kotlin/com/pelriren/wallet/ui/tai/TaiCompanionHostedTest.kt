package com.pelriren.wallet.ui.tai

import com.pelriren.stubs.StandInCompanion
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.ui.tai.worker.WorkerRoad
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hosted companion: one-tap set-up through the provisioning door, then erasing its copy. */
@RunWith(RobolectricTestRunner::class)
class TaiCompanionHostedTest {
    @get:Rule val app = AppRule()
    private val hosted = StandInCompanion(hosted = true, streams = false)

    @After fun close() = hosted.close()

    @Test
    fun setUpThroughTheDoorThenEraseTheHostedCopy() = runBlocking {
        StandInServers.start()
        StandInServers.route(TaiProvisioningDoor.DOOR_HOST, "/", hosted.handler)
        TaiWelcomeAllowance.resetForTest()
        val phone = TaiCompanionPhone(app.context)
        val turnOn = TaiTurnOnModel(phone.pairing, phone.scope, consentGiven = { true })
        assertTrue(turnOn.beginAndAwait())
        assertEquals(hosted.pendingCode(), phone.pairing.pending.value?.code)
        assertTrue(phone.pairing.confirmAndAwait())
        val link = phone.bond.current()!!
        assertTrue(TaiProvisioningDoor.isHosted(link))
        assertEquals(StandInCompanion.WELCOME_ALLOWANCE_SAT, TaiWelcomeAllowance.current()?.allowanceSat)
        assertEquals("hosted the on", phone.ask("on the hosted").text)

        val memory = TaiMemoryModel(phone.chat, scope = phone.scope, road = WorkerRoad.over(phone.client))
        memory.beginErase()
        until { memory.hostedErase.value !is TaiMemoryModel.HostedErase.Asking }
        assertEquals(1L, (memory.hostedErase.value as TaiMemoryModel.HostedErase.Erased).chatTurns)
    }
}
