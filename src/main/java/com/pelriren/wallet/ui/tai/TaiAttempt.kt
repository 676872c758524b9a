package com.pelriren.wallet.ui.tai

/** One route the ladder tried and how it failed. */
data class TaiAttempt(val route: String, val failClass: String, val reason: String)
