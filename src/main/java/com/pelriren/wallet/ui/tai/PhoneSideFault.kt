package com.pelriren.wallet.ui.tai

import java.io.IOException

/**
 * A phone-side `IOException` wrapping the underlying cause; its message is the cause's message,
 * or the cause's class name when there is none.
 */
class PhoneSideFault(cause: Exception) : IOException(cause.message ?: cause.javaClass.simpleName, cause)
