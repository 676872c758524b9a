package com.pelriren.wallet.ui.tai.wallet

/**
 * The words for the confirm that arming a lane needs: [authReason] is the system-auth reason line,
 * [authDeniedText] is shown when that auth did not confirm the user.
 */
data class LaneConsentCopy(
    val authReason: String,
    val authDeniedText: String,
) {
    /**
     * WRITE_REFUSED_TEXT lives here rather than per lane because its wording names no lane.
     * HireLaneStrings carries no refusal line of its own.
     */
    companion object {
        /** The wallet lane's arming words. */
        val WALLET_LANE = LaneConsentCopy(
            authReason = "Confirm it's you to let tai answer from your wallet",
            authDeniedText = "wallet answers stayed off — this phone's lock didn't confirm it's you. " +
                "Nothing changed; try again.",
        )

        /** Shown when a flag change could not be saved and the switch shows the stored value. */
        const val WRITE_REFUSED_TEXT =
            "this phone couldn't save that change — the switch is showing what's actually stored. " +
            "Nothing moved; try again."
    }
}
