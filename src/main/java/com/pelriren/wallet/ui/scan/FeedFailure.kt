package com.pelriren.wallet.ui.scan

/**
 * The failures the camera feed can report.
 *
 *  - [NoCamera]: this device has no camera.
 *  - [DidNotStart](reason): the camera was there but would not start.
 */
internal sealed interface FeedFailure {
    /** This device has no camera. */
    data object NoCamera : FeedFailure

    /** The camera was there but would not start. */
    data class DidNotStart(val reason: String) : FeedFailure
}
