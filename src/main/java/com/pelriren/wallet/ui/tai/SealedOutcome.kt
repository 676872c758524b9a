package com.pelriren.wallet.ui.tai

/**
 * The verdict of one sealed door on one road — what the sealing law concluded after the bytes came home.
 * Unreachability, silence, a refusal and a reply are kept apart so the client can word each differently.
 */
sealed interface SealedOutcome {

    /** The companion's reply, opened. */
    data class Reply(val reply: SealedReply, val road: TaiRoad) : SealedOutcome

    /**
     * The exchange was refused. The flags refine WHY, so the client can phrase its verdict truthfully:
     *
     * [phoneSide] — the refusal arose on the phone's side.
     *
     * [handshakeRefused] — the companion did not accept this phone's handshake.
     *
     * [outsideContract] — something answered that does not prove the companion spoke.
     *
     * [settleFailure] — the reply could not be settled; [why] names what happened.
     */
    data class Refused(
        val road: TaiRoad,
        val why: String,
        val phoneSide: Boolean = false,
        val handshakeRefused: Boolean = false,
        val outsideContract: Boolean = false,
        val settleFailure: Boolean = false,
    ) : SealedOutcome

    /** Nothing answered, after [waitedSecs] seconds. */
    data class Silent(val road: TaiRoad, val waitedSecs: Long) : SealedOutcome

    /** The road was unreachable — a transport exception. */
    data class Unreachable(val road: TaiRoad, val cause: Exception) : SealedOutcome
}
