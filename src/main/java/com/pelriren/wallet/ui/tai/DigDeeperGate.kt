package com.pelriren.wallet.ui.tai

/**
 * Pure gate for offering the "dig deeper" turn: offered only when hire is armed, the envelope is
 * granted, the market is alive, and there is no prior escalation, no pending escalation and no
 * turn in flight.
 */
object DigDeeperGate {
    /**
     * Every precondition must be true and every blocker false. Any single failing condition hides
     * the offer.
     */
    fun shouldOffer(
        hireArmed: Boolean,
        envelopeGranted: Boolean,
        marketAlive: Boolean,
        alreadyEscalated: Boolean,
        escalationPending: Boolean,
        turnInFlight: Boolean,
    ): Boolean = hireArmed && envelopeGranted && marketAlive && !alreadyEscalated && !escalationPending && !turnInFlight
}
