package com.pelriren.wallet.ui.tai

/**
 * The taxonomy of one door's outcome: how the sealing law's verdict maps onto the client's own outcome
 * types — so the sealed client speaks the same vocabulary as the unsealed client does.
 *
 * A phone half-cleared by a failed revoke is told so, and told to run `pelriren-companion unpair` on the
 * Mac before re-pairing.
 */
object SealedAnswers {

    /** A refused sealed session; the re-pair advice travels inside the sentence. */
    const val SESSION_REFUSED_REASON =
        "the companion refused this phone's sealed session — if this keeps happening, unpair on the Mac and pair again"

    /** The bond is gone or has been re-keyed away — re-pairing is the only way back. */
    const val BOND_REFUSED_REASON =
        "the companion did not accept this phone's handshake — the bond is gone or re-keyed there; pair again"

    /**
     * Something answered at the bond's address that may not be the companion — a captive portal, a proxy,
     * a daemon still starting. The verdict names the condition instead of reading it as the companion
     * having spoken.
     */
    const val NOT_THE_COMPANION_REASON =
        "something other than the companion answered at the bond's address (a proxy, a captive portal, a daemon still starting) — nothing was accepted or refused"

    /**
     * Map one turn's sealing verdict onto the client vocabulary. [waitedSecs] and [declaredBudgetSecs] are
     * passed through to the turn-failure classifier and the timeout outcome.
     */
    fun turn(outcome: SealedOutcome, waitedSecs: Long, declaredBudgetSecs: Long?): TaiTurnOutcome =
        when (outcome) {
            is SealedOutcome.Unreachable ->
                HttpTaiCompanionClient.classifyTurnFailure(outcome.cause, waitedSecs, declaredBudgetSecs)
            is SealedOutcome.Silent ->
                TaiTurnOutcome.TimedOut(outcome.waitedSecs, declaredBudgetSecs)
            is SealedOutcome.Refused -> when {
                // The flags are not exclusive, so the order of these checks decides which wording
                // wins; a phone-side refusal takes precedence over every other flag.
                outcome.phoneSide ->
                    TaiTurnOutcome.PhoneRefused(outcome.why)
                // This is tested before the handshake flag so an answer that may not be the
                // companion is never reported as the bond being refused.
                outcome.outsideContract ->
                    TaiTurnOutcome.BadReply(NOT_THE_COMPANION_REASON, true)
                outcome.handshakeRefused ->
                    TaiTurnOutcome.BondRefused(BOND_REFUSED_REASON)
                outcome.settleFailure ->
                    // The law's own words already name what happened.
                    TaiTurnOutcome.BadReply(outcome.why)
                else ->
                    // Any other session refusal: the fixed sentence carries the re-pair advice.
                    TaiTurnOutcome.BadReply(SESSION_REFUSED_REASON)
            }
            is SealedOutcome.Reply -> {
                // A null parse means the body does not fit the turn contract.
                val turnOutcome = TaiCompanionWire.parseTurnResponse(outcome.reply.body)
                if (turnOutcome != null) {
                    turnOutcome
                } else {
                    // Before falling back to the fixed sentence, the body is checked for a refusal
                    // sentence it may carry.
                    val refusal = TaiRelayLaw.refusalSentence(outcome.reply.body)
                    // When no refusal sentence can be read, the fixed wording says the reply broke
                    // the contract rather than quoting the body.
                    TaiTurnOutcome.BadReply(refusal ?: "companion replied outside the wire contract")
                }
            }
        }

    /** Map one status call's sealing verdict onto the client vocabulary. */
    fun status(outcome: SealedOutcome, link: TaiCompanionLink): TaiStatusOutcome =
        when (outcome) {
            is SealedOutcome.Unreachable ->
                TaiStatusOutcome.Unavailable(outcome.cause.message ?: outcome.cause::class.java.simpleName)
            is SealedOutcome.Silent ->
                TaiStatusOutcome.Unavailable("no reply within ${outcome.waitedSecs} seconds")
            is SealedOutcome.Refused ->
                TaiStatusOutcome.Unavailable(outcome.why)
            is SealedOutcome.Reply -> {
                // Parsing a status reply needs the link as well as the body.
                val parsed = TaiCompanionWire.parseStatusResponse(outcome.reply.body, link)
                if (parsed != null) {
                    TaiStatusOutcome.Refreshed(parsed)
                } else {
                    // An unparseable status reply reads as unavailable, not as a failure, and uses
                    // the same wording as the turn fallback.
                    TaiStatusOutcome.Unavailable("companion replied outside the wire contract")
                }
            }
        }

    /** Map one revoke's sealing verdict onto the client vocabulary. */
    fun revoke(outcome: SealedOutcome): TaiConfirmOutcome =
        when (outcome) {
            is SealedOutcome.Unreachable, is SealedOutcome.Silent, is SealedOutcome.Refused ->
                TaiConfirmOutcome.Refused(
                    "couldn't reach the companion to clear its half of the pairing — this phone still forgets it. " +
                        "If a later re-pair says 'already paired', run `pelriren-companion unpair` on the Mac.",
                    TaiConfirmOutcome.Kind.UNREACHABLE,
                )
            is SealedOutcome.Reply ->
                TaiPairingCodec.parsePairAck(outcome.reply.status, outcome.reply.body)
        }
}
