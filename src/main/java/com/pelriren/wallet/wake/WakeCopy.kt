package com.pelriren.wallet.wake

import com.pelriren.money.isolatedNameSpan

/**
 * The wake-setup copy: each line names what the phone *can* do while pelriren is closed.
 */
object WakeCopy {

    /** UnifiedPush with a chosen distributor; the label is wrapped in an isolated name span. */
    fun unifiedPush(distributorLabel: String): String =
        "While pelriren is closed, ${isolatedNameSpan(distributorLabel)} can wake this phone for " +
            "arriving money — pelriren opens for a moment to claim it and says so in the shade, " +
            "never the amount."

    /** Google FCM, named plainly as what it is. */
    const val FCM =
        "While pelriren is closed, Google's push service can wake this phone for arriving money — " +
            "pelriren opens for a moment to claim it and says so in the shade, never the amount."

    /** The persistent background connection, with its battery cost said aloud. */
    const val PERSISTENT =
        "pelriren stays connected in the background so money is claimed the moment it arrives — " +
            "this costs battery, as you chose in Settings."

    /** Degraded, said in advance and never silent. */
    const val SWEEP_ONLY =
        "While pelriren is closed, this phone checks for arriving money about every 15 minutes " +
            "when it has network — longer in deep sleep. A payment that can't wait that long is " +
            "refunded to the sender, and pelriren tells you here."

    /** No wake path on a lane other than sovereign: the payment is claimed on next open. */
    const val CLAIM_ON_OPEN =
        "While pelriren is closed, this phone can't yet be woken for arriving money — the " +
            "payment waits safely and is claimed the next time you open the app."

    /** Sovereign with a distributor installed but none chosen — the one-tap next move. */
    const val DISTRIBUTOR_UNCHOSEN =
        "While pelriren is closed, this phone can't be woken for arriving money until you " +
            "choose a UnifiedPush app below — the payment waits safely and is claimed the " +
            "next time you open the app."

    /** Chosen, but not endpoint-live — we do NOT claim a wake path we lack. */
    const val ENDPOINT_PENDING =
        "While pelriren is closed, this phone can't be woken for arriving money yet — your " +
            "UnifiedPush app is chosen, but pelriren's lane hasn't taken its address. Until it " +
            "does, the payment waits safely and is claimed the next time you open the app."

    /** Sovereign with no distributor installed. */
    const val NO_DISTRIBUTOR =
        "While pelriren is closed, this phone can't be woken for arriving money — no " +
            "UnifiedPush app (ntfy, for example) is installed to carry a wake. The payment " +
            "waits safely and is claimed the next time you open the app."

    /** A payment that couldn't wait and was refunded to the sender. */
    const val PAYMENT_BOUNCED =
        "a payment couldn't wait while this phone slept — the sender was refunded."
}
