package com.pelriren.wallet.wake

/** The scheduling policy for an already scheduled sweep. */
enum class SweepPolicy { Keep }
