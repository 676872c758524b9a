package com.pelriren.wallet

import kotlin.jvm.internal.Ref

// Classify one timer reading: true = the value differs from the one already seen.
internal suspend fun claimTimerChanged(value: Int, seen: Ref.IntRef): Boolean = value != seen.element
