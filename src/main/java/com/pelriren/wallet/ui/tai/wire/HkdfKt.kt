package com.pelriren.wallet.ui.tai.wire

/** SHA-256 output length. */
internal const val HASHLEN = 32
