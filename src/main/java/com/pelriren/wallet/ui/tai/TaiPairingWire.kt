package com.pelriren.wallet.ui.tai

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * The seam through which the relay-pairing transport is supplied to this module.
 */
interface TaiPairingWire {
    /**
     * Perform the pairing handshake for [payload], announcing this phone as
     * [deviceName] and, when given, naming [payoutNodeId].
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    suspend fun handshake(
        payload: TaiPairPayload,
        deviceName: String,
        payoutNodeId: String? = null,
    ): TaiPairOutcome

    /** Revoke the pairing behind [link]. */
    suspend fun revoke(link: TaiCompanionLink): TaiConfirmOutcome

    /** Deliver the user's verdict on a pending pairing: [confirm] or refuse. */
    suspend fun verdict(pending: TaiPendingPairing, confirm: Boolean): TaiVerdictOutcome
}
