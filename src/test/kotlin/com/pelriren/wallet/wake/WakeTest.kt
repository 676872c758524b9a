package com.pelriren.wallet.wake

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelriren.stubs.DistributorStandIn
import com.pelriren.stubs.LaneStandIn
import com.pelriren.stubs.StandInServers
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.R
import com.pelriren.wallet.Root
import com.pelriren.wallet.faucet
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.persist.Prefs
import com.pelriren.wallet.prefsStore
import com.pelriren.wallet.ui.settings.WAKE_ROW_STOP
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wake path from the app's start: the distributor in Settings, the lane's doors, a push, the sweep, persistent mode. */
@RunWith(RobolectricTestRunner::class)
class WakeTest {
    /**
     * The app rule reads this name to choose per-test seeding, so it must already be set when that
     * rule runs.
     */
    private val test = TestName()
    private val app = AppRule {
        walletOnDisk(it, fundedSats = 40_000)
        StandInServers.start()
        DistributorStandIn.install(it)
        // The backup still owed, so the shell is entered when it is done.
        if (test.methodName.startsWith("entering")) runBlocking { Prefs(it.prefsStore).setVowed(true) }
        // A registration kept from an earlier run, at an endpoint its distributor no longer serves.
        if (test.methodName.startsWith("engineReady")) runBlocking {
            DataStoreWakeStore(it.prefsStore).save(WakeState("ab".repeat(16), DistributorStandIn.PACKAGE, "https://push.example/up/gone"))
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The test name is outermost, so it is filled in before the app rule seeds the wallet and
     * prefs, and both are ready before the activity launches.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(test).around(app).around(compose)

    /**
     * Read on each use, so the model always comes from the running app's root.
     */
    private val model get() = Root.get(app.context).model
    private val nodeId by lazy { runBlocking { model.engine.nodeId()!! } }
    private val shadowApp get() = shadowOf(app.context as Application)
    private fun stored() = runBlocking { DataStoreWakeStore(app.context.prefsStore).load() }
    /**
     * The home screen is ready once the 40,000 funded sats show, waiting up to 20 seconds.
     */
    private fun home() = compose.waitUntil(20_000) { compose.showsText("40,000") }
    private fun settings() = compose.onNodeWithText("Settings").performClick()
    /**
     * True only when an endpoint is stored and the lane's registration for this node carries it as
     * its token.
     */
    private fun laneHoldsOurEndpoint() = stored().endpoint.let { it != null && LaneStandIn.registration(nodeId)?.get("token") == it }
    private fun bounceSlot() = URL("https://lane.wallet.example/wake/bounces?node_id=$nodeId&ts=1&sig=read").readText()
    /**
     * Finds the label's vertical centre and returns the first toggleable node whose bounds span
     * it, so the switch can be found without its own tag.
     */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        val y = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        return compose.onAllNodes(isToggleable()).filter(SemanticsMatcher("beside $label") { y in it.boundsInRoot.top..it.boundsInRoot.bottom }).onFirst()
    }
    /**
     * Dropping the activity to CREATED and raising it again stands in for leaving the app and
     * coming back.
     */
    private fun bringBack() = compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)

    @Test
    fun choosingADistributorRegistersItsEndpointAtTheLaneAndStoppingRetiresIt() {
        home()
        settings()
        compose.onNode(hasText("Wake through", substring = true) and hasText(DistributorStandIn.LABEL, substring = true))
            .performScrollTo().performClick()
        compose.waitWithMain { laneHoldsOurEndpoint() }
        val state = stored()
        assertTrue(state.connectorToken!!.matches(Regex("[0-9a-f]{32}")))
        assertEquals(DistributorStandIn.PACKAGE, state.distributor)
        assertTrue(state.endpoint!!.startsWith("https://push.example/up/"))
        val reg = LaneStandIn.registration(nodeId)!!
        assertEquals("webpush", reg["platform"])
        assertEquals(runBlocking { model.engine.doorSignature("register", state.endpoint!!, reg["ts"]!!.toLong()) }, reg["sig"])
        compose.waitUntil(5_000) { compose.showsText("can wake this phone for arriving money") }

        compose.onNodeWithText(WAKE_ROW_STOP).performScrollTo().performClick()
        // Stopping removes the lane's record and resets the stored state to its default; the
        // bounce acknowledgement time is left out of the comparison.
        compose.waitWithMain { LaneStandIn.registration(nodeId) == null && stored().copy(bounceAckedUnix = 0) == WakeState() }
        compose.onNodeWithText(WakeLink.FORGOTTEN).assertExists()
    }

    @Test
    fun engineReadyRegistersAndAForegroundSurfacesAndAcknowledgesABounce() {
        home()
        compose.waitWithMain { laneHoldsOurEndpoint() }
        // The lane can't deliver to that endpoint: a bounce it keeps for this node.
        assertFalse(LaneStandIn.push(nodeId))
        assertTrue(bounceSlot().startsWith("{\"count\":"))
        bringBack()
        // Coming back to the foreground acknowledges the bounce and stores when it did.
        compose.waitWithMain { stored().bounceAckedUnix > 0 }
        compose.waitUntil(5_000) { compose.showsText(WakeCopy.PAYMENT_BOUNCED) }
        // After the acknowledgement the lane's slot reads a count of 0, stamped with the time the
        // app stored.
        assertEquals("{\"count\":0,\"last_unix\":${stored().bounceAckedUnix}}", bounceSlot())
    }

    @Test
    fun aPushWithOurTokenOpensAClaimWindowAndAStrangersIsRefused() {
        home()
        compose.runOnUiThread { model.wakeLink.chooseDistributor(DistributorStandIn.PACKAGE) }
        compose.waitWithMain { laneHoldsOurEndpoint() }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // A stranger's token and a missing one, both sent while the activity is in the background.
        for (token in listOf("0".repeat(32), null)) {
            app.context.sendBroadcast(Intent(UnifiedPush.ACTION_MESSAGE).setPackage(app.context.packageName).putExtra("token", token))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // After the looper has run, neither broadcast has started a service.
        assertNull(shadowApp.nextStartedService)

        assertTrue(LaneStandIn.push(nodeId))
        compose.waitWithMain { shadowApp.peekNextStartedService() != null }
        val wake = shadowApp.nextStartedService
        assertEquals(ClaimWindowService::class.java.name, wake.component!!.className)
        // The started intent is run by hand, since Robolectric records the start but does not run
        // the service.
        val service = Robolectric.buildService(ClaimWindowService::class.java, wake).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification!!
        assertEquals(app.context.getString(R.string.notify_channel_claim_name), note.extras.getString("android.title"))
        assertTrue(ClaimWindowService.claimNoteStanding)
        // Two seconds on, with no money yet, the window is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Money arrives while the window is open: it is claimed, the note comes down and the service stops.
        val other = otherWallet(app.context)
        val received = model.home.receivedCount.value
        runBlocking {
            val funding = other.receiveBolt11(20_000, "").invoice
            faucet(app.context, other.decodeBolt11(funding).paymentHash, 20_000)
            other.sync()
            other.sendBolt11(model.engine.receiveBolt11(5_000, "").invoice)
        }
        // Funding the other wallet from the faucet and paying a 5,000-sat invoice of ours makes
        // money arrive while the window is open.
        compose.waitWithMain(30_000) { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(ClaimWindowService.claimNoteStanding)
        assertEquals(received + 1, model.home.receivedCount.value)
    }

    @Test
    fun enteringTheShellArmsTheFifteenMinuteSweep() {
        compose.waitUntil(10_000) { compose.showsText("Show my words") }
        // No sweep is scheduled while the backup is still owed.
        assertTrue(WorkManager.getInstance(app.context).getWorkInfosForUniqueWork(SWEEP_WORK_NAME).get().isEmpty())
        compose.onNodeWithText("Show my words").performClick()
        compose.waitUntil(10_000) { compose.showsText("I wrote them down") }
        compose.onNodeWithText("I wrote them down").performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()
        home()
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork(SWEEP_WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The sweep repeats every 15 minutes (900,000 ms) and needs a network connection.
        assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        settings()
        compose.waitWithMain { compose.showsText("checks for arriving money about every 15 minutes") }
    }

    @Test
    fun persistentModeAsksForTheExemptionThenStartsAndStopsItsService() {
        home()
        settings()
        // A lambda, so the switch is looked up again after each recomposition rather than held
        // stale.
        val toggle = { switchBeside("Stay connected in the background") }
        toggle().performClick()
        val ask = shadowApp.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals("package:${app.context.packageName}", ask.dataString)
        compose.waitUntil(5_000) { compose.showsText("answer the phone's question first") }
        // While the phone's question is up, the switch stays off.
        toggle().assertIsOff()

        // The user grants it and comes back: the service starts.
        shadowOf(app.context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.context.packageName, true)
        bringBack()
        compose.waitWithMain { compose.showsText("pelriren stays connected — you'll see") }
        val listen = shadowApp.nextStartedService
        assertEquals(PersistentListenService::class.java.name, listen.component!!.className)
        val listening = Robolectric.buildService(PersistentListenService::class.java, listen).create().startCommand(0, 1)
        assertEquals(PersistentListenService.NOTE_ID, shadowOf(listening.get()).lastForegroundNotificationId)
        assertTrue(PersistentListenService.running.value)
        toggle().assertIsOn()
        // The wish to listen is persisted once the service is running.
        compose.waitWithMain { runBlocking { Prefs(app.context.prefsStore).snapshot().persistentListening } }

        toggle().performClick()
        assertEquals(PersistentListenService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        compose.waitUntil(5_000) { compose.showsText("background listening is off") }
        compose.waitWithMain { !runBlocking { Prefs(app.context.prefsStore).snapshot().persistentListening } }
        // Only destroying the service clears its running flag; the stop request alone leaves it
        // set.
        listening.destroy()
        assertFalse(PersistentListenService.running.value)
    }
}
