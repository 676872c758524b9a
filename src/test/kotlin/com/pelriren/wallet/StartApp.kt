package com.pelriren.wallet

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import com.pelriren.stubs.DistributorStandIn
import com.pelriren.stubs.StandInServers
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity in Robolectric, on the core stand-in and the outside servers'
 * stand-ins (stubs/servers). Run it with
 * `mvn test -Dtest=StartApp` (add `-Dpelriren.keepFiles=true` to keep the app's files for the next
 * start). It leaves target/start-screen.png and target/start-screen.txt (the screen's text).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val out = File(System.getProperty("pelriren.out", "target"))
    private val app = AppRule(if (System.getProperty("pelriren.keepFiles") == "true") File(out, "start-files") else null) {
        StandInServers.start()
        DistributorStandIn.install(it)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun start() {
        val settle = System.currentTimeMillis() + 3_000
        compose.waitUntil(5_000) { System.currentTimeMillis() > settle }
        compose.runOnIdle {
            File(out, "start-screen.png").outputStream().use {
                compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        File(out, "start-screen.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
    }
}
