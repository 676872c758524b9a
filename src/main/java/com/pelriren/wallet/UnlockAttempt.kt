package com.pelriren.wallet

import com.pelriren.wallet.ui.auth.DeviceAuth

/**
 * Runs [AppModel]'s device-auth check: opens the gate on a [DeviceAuth.Verdict.Verified] or
 * [DeviceAuth.Verdict.NoLock], and on a refusal keeps it closed, recording the reason unless the
 * phone's lock prompt was already open. Throwing or answering no is never a sign in.
 *
 * Always releases the re-ask guard `unlockAsking`, verdict or throw, so the next attempt can re-ask.
 */
internal suspend fun AppModel.unlockAttempt(auth: DeviceAuth) {
    // The early return for an already-open prompt also passes through finally.
    try {
        when (val verdict = auth.verify("pelriren is locked.")) {
            // NoLock: the device has no screen lock at all, so nothing can gate it.
            is DeviceAuth.Verdict.Verified, is DeviceAuth.Verdict.NoLock -> {
                // Cleared before `_locked` flips, so the open gate never shows alongside a stale
                // refusal reason.
                _lockRefusal.value = null
                _locked.value = false
            }
            is DeviceAuth.Verdict.Refused -> {
                // A lock prompt that is already open is not recorded as a refusal.
                if (verdict.why == "couldn't verify it's you — this phone's lock prompt is already open") return
                _lockRefusal.value = verdict.why
            }
        }
    } finally {
        // Runs on every exit, so the guard is freed even on that early return.
        unlockAsking.set(false)
    }
}
