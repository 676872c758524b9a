package com.pelriren.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.persist.prefsCorruptionHandler
import com.pelriren.wallet.ui.theme.appearanceLightSystemBars
import com.pelriren.wallet.ui.theme.systemSaysDark
import java.lang.ref.WeakReference

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE: blocks screenshots, screen recording and Recents thumbnails for the whole app.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge()
        // Seed the system-bar icon colors from the system night-mode hint.
        val initiallyLightAppearance =
            appearanceLightSystemBars(systemSaysDark(resources.configuration))
        // Bar icon colors are set before setContent, so the first frame already has readable
        // status and navigation icons.
        val barController = WindowCompat.getInsetsController(window, window.decorView)
        barController.isAppearanceLightStatusBars = initiallyLightAppearance
        barController.isAppearanceLightNavigationBars = initiallyLightAppearance
        // Root owns navigation and the UI model; it keeps a weak reference to the current Activity.
        val root = Root.get(this)
        root.currentActivity = WeakReference(this)
        // A notification tap on a fresh start lands on the wallet's home action.
        if (savedInstanceState == null) handleTapGoesHome(root, intent)
        setContent {
            // The sats/btc unit, seeded from the snapshot so the first composition shows the right unit.
            val btcUnit by root.prefs.btcUnit.collectAsStateWithLifecycle(
                initialValue = root.snapshot.btcUnit,
            )
            PelrirenRoot(root.model, btcUnit)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep the Activity's `intent` property current for any later reader of it.
        setIntent(intent)
        handleTapGoesHome(Root.get(this), intent)
    }

    /**
     * A notification tap lands on the home action. The extra is cleared after firing so a later,
     * unrelated Activity recreation doesn't replay a stale tap.
     */
    private fun handleTapGoesHome(root: Root, intent: Intent?) {
        if (intent?.getBooleanExtra(
                "com.pelriren.wallet.notify.TAP_GOES_HOME",
                false,
            ) == true
        ) {
            // Removed before navigating, so the same Intent object can't trigger the home action
            // twice.
            intent.removeExtra("com.pelriren.wallet.notify.TAP_GOES_HOME")
            root.model.goHome()
        }
    }

    /**
     * Runs before super.onDestroy so the shared Root stops referencing this Activity while it is
     * torn down.
     */
    override fun onDestroy() {
        val root = Root.get(this)
        // Clear only if the reference still points here; a recreated Activity may already have
        // registered itself before this instance is destroyed.
        if (root.currentActivity?.get() === this) root.currentActivity = null
        super.onDestroy()
    }
}

// The preferences DataStore backed by the `pelriren_prefs` file.
val Context.prefsStore: DataStore<Preferences> by preferencesDataStore(
    name = "pelriren_prefs",
    corruptionHandler = prefsCorruptionHandler(),
)
