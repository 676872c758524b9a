package com.pelriren.wallet.ui.tai

/**
 * The pairing wire for a companion that pairs without the code match: every handshake is
 * refused, and verdict and revoke answer that the companion has no such door.
 */
class NoConfirmPairingWire(private val client: TaiCompanionClient) : TaiPairingWire {
    /**
     * Nothing is sent to the companion. Every call gives a fixed outcome whatever its arguments.
     */
    override suspend fun handshake(
        payload: TaiPairPayload,
        deviceName: String,
        payoutNodeId: String?,
    ): TaiPairOutcome = TaiPairOutcome.Refused(NO_CONFIRM_REFUSAL)

    /**
     * Verdict and revoke both answer NO_SUCH_DOOR, the same kind a companion without that door
     * would give.
     */
    override suspend fun verdict(
        pending: TaiPendingPairing,
        confirm: Boolean,
    ): TaiVerdictOutcome = TaiVerdictOutcome.Refused(
        "the companion has no such door",
        TaiConfirmOutcome.Kind.NO_SUCH_DOOR,
    )

    override suspend fun revoke(link: TaiCompanionLink): TaiConfirmOutcome =
        TaiConfirmOutcome.Refused("the companion has no such door", TaiConfirmOutcome.Kind.NO_SUCH_DOOR)

    private companion object {
        // The message tells the operator which command to run before pairing again.
        const val NO_CONFIRM_REFUSAL =
            "this companion pairs without the code match, and this app won't — nothing " +
                "was paired. Update the companion, run `pelriren-companion --offer-pairing`, " +
                "and pair again."
    }
}
