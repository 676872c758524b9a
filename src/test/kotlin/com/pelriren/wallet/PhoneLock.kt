package com.pelriren.wallet

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The phone's own lock under Robolectric: [set] gives the phone a lock (or none), and [answer] answers the
 * system prompt the app raised, as its user would, through Robolectric's stand-in for the platform
 * prompt; androidx.biometric and the app's callback run as they are.
 */
object PhoneLock {
    fun set(context: Context, locked: Boolean = true) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(locked)

    fun answer(compose: AndroidComposeTestRule<*, *>, ok: Boolean = true) {
        compose.waitWithMain(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        compose.runOnUiThread {
            if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        }
    }
}

/**
 * A cold start over the same files: the activity goes, the old process-wide Root stops, and a new
 * activity (with no saved state) builds a new Root. Close the returned scenario at the end.
 */
fun restartApp(compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>): ActivityScenario<MainActivity> {
    compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
    newProcess()
    return ActivityScenario.launch(MainActivity::class.java)
}
