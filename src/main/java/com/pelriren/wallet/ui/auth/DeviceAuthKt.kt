package com.pelriren.wallet.ui.auth

import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

const val AUTH_LOG_TAG = "pelriren-auth"

/** No lock screen is set. */
const val AUTH_NO_LOCK_SENTENCE =
    "This phone has no lock — no fingerprint, face, PIN, or pattern. pelriren inherits your " +
        "phone's own security and invents no PIN of its own, so there is nothing to ask. " +
        "Set a screen lock in the phone's Settings first."

/** No foreground screen to host the prompt. */
const val AUTH_NO_SCREEN_SENTENCE =
    "couldn't ask — no screen was available to show this phone's lock prompt"

/** The user dismissed the prompt or backed out; they do not need it explained. */
const val AUTH_CANCELLED_SENTENCE = "couldn't verify it's you"

/** The screen hosting the prompt closed before the prompt was answered. */
const val AUTH_HOST_GONE_SENTENCE =
    "couldn't verify it's you — this screen closed before the phone's lock prompt was answered"

/** A second prompt requested while one is already up. */
const val AUTH_ALREADY_ASKING_SENTENCE =
    "couldn't verify it's you — this phone's lock prompt is already open"

/** What the fake device-auth answers when its script has run out. */
const val FAKE_AUTH_UNSCRIPTED_SENTENCE =
    "couldn't verify it's you — the fake device-auth had no verdict scripted"

/** The reason shown before revealing the recovery phrase. */
const val AUTH_REASON_SEED_REVEAL = "Your recovery phrase controls your money."

/** The reason shown before erasing the wallet. */
const val AUTH_REASON_ERASE = "Erasing this wallet is permanent."

/** The reason shown before a send. */
const val AUTH_REASON_SEND = "Sending money from this wallet."

/** The reason shown when the app is locked. */
const val AUTH_REASON_APP_LOCK = "pelriren is locked."

/**
 * Error codes that mean the prompt was cancelled or dismissed; their refusals carry no
 * platform detail.
 */
val AUTH_CANCEL_CODES: Set<Int> = setOf(
    BiometricPrompt.ERROR_CANCELED,
    BiometricPrompt.ERROR_USER_CANCELED,
    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
)

/**
 * The sentence for a refusal from the phone's lock prompt: the plain cancelled sentence for a
 * cancellation, otherwise the platform's own words, verbatim.
 */
fun authRefusalSentence(code: Int, detail: CharSequence): String =
    if (code in AUTH_CANCEL_CODES) AUTH_CANCELLED_SENTENCE
    else "couldn't verify it's you — the phone said: $detail"

/**
 * The platform words to show beside the gate's own sentence — or null for a cancellation,
 * where the gate's sentence is already the whole of it.
 */
fun DeviceAuth.Verdict.Refused.platformDetailForGlass(): String? =
    if (code in AUTH_CANCEL_CODES) null else why

/**
 * The words for a status from canAuthenticate, followed by the status itself.
 */
fun authPrecheckRefusalSentence(status: Int): String {
    val reason = when (status) {
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "this phone can't show its lock prompt"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "the phone's lock hardware is unavailable right now — try again"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "the phone needs a security update before its lock can be used"
        else -> "the phone's lock reported an unexpected state"
    }
    return "couldn't verify it's you — $reason (status $status)"
}

/** The hard invariant: a spend proceeds only on [Allowed] from the gate that guards it. */
sealed interface SpendAuth {
    data object Allowed : SpendAuth

    // detail is the platform's own words to show beside the gate's sentence; null means the
    // gate's words were the whole of it.
    data class Refused(val detail: String? = null) : SpendAuth
}

/**
 * Gates a spend on [DeviceAuth] when [requireAuthToSend] is on.
 *
 * With the switch off it returns [SpendAuth.Allowed] without prompting; on, it runs
 * [DeviceAuth.verify] and maps the verdict: a verified user or a phone with no lock allows the
 * spend, a refusal keeps only the platform words worth showing.
 *
 * @param requireAuthToSend whether a send must be verified.
 * @param reason the reason shown in the phone's lock prompt.
 */
suspend fun DeviceAuth.verifySpendIfEnabled(
    requireAuthToSend: Boolean,
    reason: String = AUTH_REASON_SEND,
): SpendAuth =
    if (!requireAuthToSend) SpendAuth.Allowed
    else when (val verdict = verify(reason)) {
        is DeviceAuth.Verdict.Verified -> SpendAuth.Allowed
        // No lock to verify against: the send proceeds.
        is DeviceAuth.Verdict.NoLock -> SpendAuth.Allowed
        // Keep the platform's words beside the gate's own; null for a cancellation.
        is DeviceAuth.Verdict.Refused -> SpendAuth.Refused(verdict.platformDetailForGlass())
    }

/**
 * The sentence a refusal costs the user: the gate's own words, then a line break and the
 * platform's detail when there is any.
 */
fun spendRefusalSentence(gateSentence: String, detail: String?): String =
    if (detail.isNullOrBlank()) gateSentence else "$gateSentence\n$detail"

/**
 * The authenticator set in force for this API: on API 28–29 a device credential or any
 * class 2 biometric, otherwise a device credential or a class 3 biometric.
 *
 * @param sdkInt the level to ask about; defaults to the device's own.
 */
fun allowedAuthenticators(sdkInt: Int = Build.VERSION.SDK_INT): Int =
    if (sdkInt == Build.VERSION_CODES.P || sdkInt == Build.VERSION_CODES.Q) {
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

/**
 * Maps a canAuthenticate status to a verdict: null when the prompt can be asked,
 * [DeviceAuth.Verdict.NoLock] when nothing is enrolled or there is no hardware, and a
 * [DeviceAuth.Verdict.Refused] with its sentence otherwise.
 */
fun deviceAuthPrecheck(status: Int): DeviceAuth.Verdict? = when {
    status == BiometricManager.BIOMETRIC_STATUS_UNKNOWN ||
        status == BiometricManager.BIOMETRIC_SUCCESS -> null
    status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
        status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
        DeviceAuth.Verdict.NoLock(AUTH_NO_LOCK_SENTENCE)
    else -> DeviceAuth.Verdict.Refused(authPrecheckRefusalSentence(status), status)
}
