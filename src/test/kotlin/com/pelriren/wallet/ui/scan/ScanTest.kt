package com.pelriren.wallet.ui.scan

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelriren.stubs.StandInCamera
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.ui.send.SendPlan
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Scan from Send: a QR the camera sees reaches Send as if pasted; without a camera the screen says so. */
// The camera stand-in is set up once in a process (CameraX), so the scan runs before the no-camera case.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = AppRule { walletOnDisk(it) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Waits for Ready and then taps the Send door (matched with its up arrow U+2191) and Scan QR,
     * in that order.
     */
    private fun openScan() {
        val model = Root.get(app.context).model
        compose.waitWithMain(20_000) { model.engineState.value == EngineState.Ready }
        compose.onNodeWithText("\u2191  Send").performClick()
        compose.onNodeWithText("Scan QR").performClick()
    }

    @Test
    fun aScannedCodeReachesSend() {
        val invoice = runBlocking { otherWallet(app.context).receiveBolt11(2_000, "").invoice }
        StandInCamera.install(app.context, invoice)
        openScan()
        val model = Root.get(app.context).model
        compose.waitWithMain(20_000) { model.shellScreen.value is ShellScreen.Confirm }
        // The scanned text must arrive as SendPlan.Invoice, carrying exactly the invoice shown to
        // the camera.
        assertEquals(SendPlan.Invoice(invoice), (model.shellScreen.value as ShellScreen.Confirm).model.plan)
    }

    @Test
    fun withoutACameraTheScreenSaysSo() {
        // The permission is granted up front, so the missing camera, not a permission request,
        // decides what the screen shows.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openScan()
        compose.waitWithMain(10_000) {
            compose.onAllNodes(hasText("This phone has no camera. Paste the code instead.")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
