package com.pelriren.wallet.wake

/** The measured posture [WakeSurface.facts] reports; the sentence is a function of it. */
enum class WakePosture { Fcm, UnifiedPush, Persistent, SweepOnly, ClaimOnOpen }
