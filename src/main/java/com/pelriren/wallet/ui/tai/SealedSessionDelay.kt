package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.delay

/** Suspends for the given number of milliseconds. */
internal val sealedSessionDelay: suspend (Long) -> Unit = { ms -> delay(ms) }
