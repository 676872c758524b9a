@file:JvmName("ScanGateKt")

package com.pelriren.wallet.ui.scan

/**
 * Map the permission state to the door to open. Pure.
 */
internal fun scanDoor(state: CameraPermission): ScanDoor = when (state) {
    CameraPermission.Granted -> ScanDoor.Camera
    CameraPermission.NotDetermined -> ScanDoor.Ask
    CameraPermission.Denied -> ScanDoor.DeniedSentence
}

/**
 * Build the permission state. [granted] is "the camera is ours"; [answered]
 * is "the system has given its ruling at all" — which is what separates
 * "not asked yet" from "refused".
 */
internal fun cameraState(granted: Boolean, answered: Boolean): CameraPermission = when {
    // Granted is checked first, so a grant wins even when answered is also true.
    granted -> CameraPermission.Granted
    // An answer without a grant means the permission was refused.
    answered -> CameraPermission.Denied
    else -> CameraPermission.NotDetermined
}

/**
 * Ask only when no question is already in flight and the permission is still
 * undetermined, so the same question is not put twice.
 */
internal fun shouldLaunchAsk(askInFlight: Boolean, state: CameraPermission): Boolean =
    !askInFlight && state == CameraPermission.NotDetermined
