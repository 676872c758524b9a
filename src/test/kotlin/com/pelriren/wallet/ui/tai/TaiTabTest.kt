package com.pelriren.wallet.ui.tai

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelriren.stubs.StandInCompanion
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.walletOnDisk
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tai tab's jobs, from MainActivity over a wallet on disk. */
@RunWith(RobolectricTestRunner::class)
class TaiTabTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule { walletOnDisk(it) }).around(compose)
    private val app = TaiTabApp(compose)

    @After fun close() = app.close()

    @Test
    fun taiTurnsOnAndOffAndStaysSoAcrossARestart() {
        app.start()
        app.tap("Turn on tai")
        app.tap(TaiConsentStrings.DECLINE)
        app.shows("Message tai…")
        app.start()
        app.shows("Message tai…")
        app.tap("Memory")
        app.tap("Turn off tai")
        app.shows("tai is off")
        app.start()
        app.shows("Turn on tai")
    }

    @Test
    fun theHostedConsentIsRecordedWhenAccepted() {
        StandInCompanion(hosted = true).use { hosted ->
            StandInServers.start()
            StandInServers.route(TaiProvisioningDoor.DOOR_HOST, "/", hosted.handler)
            app.start()
            app.tap("Turn on tai")
            app.tap(TaiConsentStrings.ACCEPT)
            app.tap("It matches")
            app.shows("Paired — tai can answer now", 20_000)
            TaiConsent.forgetInProcess()
            app.start()
            compose.waitUntil(5_000) { TaiConsent.isGiven(TaiConsentRoad.Hosted) }
            app.shows("Message tai…")
        }
    }
}
