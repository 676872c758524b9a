package com.pelriren.wallet.ui.send

/** Ignores [input] and always answers null. */
suspend fun nullStringResult(input: String): String? = null
