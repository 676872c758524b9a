@file:JvmName("X25519Kt")

package com.pelriren.wallet.ui.tai.wire

/** An X25519 point, a secret and a shared secret are all exactly this many bytes. */
const val DHLEN = 32
