package com.pelriren.wallet.wake

import android.os.Build

/**
 * The claim job's scheduling spec: expedited from Android 12 (API 31)
 * on, otherwise a zero override deadline.
 */
internal fun claimJobSpec(sdkInt: Int): ClaimJobSpec =
    if (sdkInt >= Build.VERSION_CODES.S) {
        // An expedited job cannot also carry an override deadline, so it stays null.
        ClaimJobSpec(expedited = true, overrideDeadlineMillis = null)
    } else {
        ClaimJobSpec(expedited = false, overrideDeadlineMillis = 0L)
    }
