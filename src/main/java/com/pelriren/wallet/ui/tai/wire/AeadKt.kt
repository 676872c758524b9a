package com.pelriren.wallet.ui.tai.wire

/** The AEAD key size in bytes. */
const val AEAD_KEY_LEN = 32

/** The Poly1305 tag length in bytes. */
const val TAGLEN = 16
