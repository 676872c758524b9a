package com.pelriren.wallet.ui.auth

import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks the phone itself — the production [DeviceAuth], shown as the system prompt above the
 * pelriren screen.
 *
 * It refuses when there is no live screen to show the prompt on, and when another prompt from
 * this instance is already open. Once the prompt is answered or abandoned, it stops watching the
 * screen's lifecycle and dismisses a prompt that was left unanswered.
 */
class BiometricDeviceAuth(
    private val host: () -> FragmentActivity?,
) : DeviceAuth {
    /**
     * Set while a prompt from this instance is open; the outer finally clears it on every exit,
     * including cancellation.
     */
    private val asking = AtomicBoolean(false)

    override suspend fun verify(reason: String): DeviceAuth.Verdict {
        val activity = host()
            ?: return DeviceAuth.Verdict.Refused("couldn't ask \u2014 no screen was available to show this phone's lock prompt")
        // A destroyed screen can't host the prompt.
        if (activity.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return DeviceAuth.Verdict.Refused("couldn't ask \u2014 no screen was available to show this phone's lock prompt")
        }

        val allowed = allowedAuthenticators()
        // A non-null verdict from the precheck ends the ask here, before the busy flag is taken,
        // so nothing needs resetting.
        deviceAuthPrecheck(BiometricManager.from(activity).canAuthenticate(allowed))?.let { return it }

        // Only the caller that flips the flag from false to true goes on; a concurrent second ask
        // is refused and the open prompt is left alone.
        if (!asking.compareAndSet(false, true)) {
            return DeviceAuth.Verdict.Refused("couldn't verify it's you \u2014 this phone's lock prompt is already open")
        }
        try {
            // The prompt and lifecycle observers run on the main thread; immediate skips a
            // redispatch when the caller is already there.
            return withContext(Dispatchers.Main.immediate) {
                // Both the prompt callback and onDestroy can fire; this lets only the first one
                // resume the continuation, and tells the finally whether the prompt is still
                // waiting for an answer.
                val settled = AtomicBoolean(false)
                var watcher: DefaultLifecycleObserver? = null
                var prompt: BiometricPrompt? = null
                try {
                    suspendCancellableCoroutine { cont ->
                        fun settle(verdict: DeviceAuth.Verdict) {
                            if (settled.compareAndSet(false, true)) cont.resume(verdict)
                        }

                        val observer = object : DefaultLifecycleObserver {
                            // A screen that goes away for good (not a configuration change)
                            // leaves the prompt unanswered, so the ask ends as refused.
                            override fun onDestroy(owner: LifecycleOwner) {
                                // A configuration change doesn't end the ask, so the prompt stays
                                // open.
                                if (activity.isChangingConfigurations) return
                                settle(
                                    DeviceAuth.Verdict.Refused(
                                        "couldn't verify it's you \u2014 this screen closed before the phone's lock prompt was answered",
                                    ),
                                )
                            }
                        }
                        watcher = observer
                        activity.lifecycle.addObserver(observer)

                        prompt = BiometricPrompt(
                            activity,
                            ContextCompat.getMainExecutor(activity),
                            object : BiometricPrompt.AuthenticationCallback() {
                                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                                    settle(DeviceAuth.Verdict.Verified)

                                // The platform's error code and text decide the refusal sentence.
                                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                    Log.i("pelriren-auth", "lock prompt refused: code=$errorCode detail=$errString")
                                    settle(DeviceAuth.Verdict.Refused(authRefusalSentence(errorCode, errString), errorCode))
                                }
                            },
                        )

                        // The caller's reason is the prompt's title; there is no subtitle.
                        prompt?.authenticate(
                            BiometricPrompt.PromptInfo.Builder()
                                .setTitle(reason)
                                .setAllowedAuthenticators(allowed)
                                .build(),
                        )
                    }
                } finally {
                    // Runs on success, refusal and cancellation; watcher is null only if setup
                    // threw before it was registered.
                    watcher?.let(activity.lifecycle::removeObserver)
                    // A prompt still unanswered here (e.g. on cancellation) is dismissed.
                    if (!settled.get()) prompt?.cancelAuthentication()
                }
            }
        } finally {
            asking.set(false)
        }
    }
}
