package com.pelriren.wallet.ui.scan

/** What the screen shows for each door. */
internal sealed interface ScanDoor {
    /**
     * There is one door per CameraPermission value, and scanDoor maps each value to exactly one.
     */
    data object Camera : ScanDoor
    data object Ask : ScanDoor
    data object DeniedSentence : ScanDoor
}
