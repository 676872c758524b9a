package com.pelriren.wallet

// Classify one foreground reading: true = the app is in the foreground, false = keep waiting.
internal suspend fun claimDriveGlassCheck(foreground: Boolean): Boolean = foreground
