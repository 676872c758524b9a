/*
 * Turns measured wake facts into the one sentence the setup screen shows: the posture picks the
 * copy, and only claim-on-open is split further.
 */
@file:JvmName("WakePostureKt")

package com.pelriren.wallet.wake

/**
 * One sentence per measured posture, shown on the wake setup screen.
 */
fun wakePostureSentence(facts: WakeFacts): String =
    when (val posture = facts.posture) {
        WakePosture.Fcm -> WakeCopy.FCM
        WakePosture.Persistent -> WakeCopy.PERSISTENT
        WakePosture.UnifiedPush -> WakeCopy.unifiedPush(facts.distributorLabel ?: "your UnifiedPush app")
        WakePosture.SweepOnly -> WakeCopy.SWEEP_ONLY
        WakePosture.ClaimOnOpen -> when {
            // Non-sovereign lanes ignore distributor facts; sovereign, installed, with no label,
            // gives DISTRIBUTOR_UNCHOSEN.
            facts.lane != "sovereign" -> WakeCopy.CLAIM_ON_OPEN
            !facts.distributorInstalled -> WakeCopy.NO_DISTRIBUTOR
            facts.distributorLabel == null -> WakeCopy.DISTRIBUTOR_UNCHOSEN
            else -> WakeCopy.ENDPOINT_PENDING
        }
    }
