package com.pelriren.wallet.wake

/** The network a sweep requires. */
enum class SweepNetwork { Connected }
