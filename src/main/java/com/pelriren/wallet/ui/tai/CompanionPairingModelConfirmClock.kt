package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.delay

/** Expires the pairing locally once its confirmation window ends, unless it has been replaced
 *  in the meantime. */
internal suspend fun CompanionPairingModel.startConfirmClock(pairing: TaiPendingPairing) {
    delay(pairing.windowSecs.toLong() * 1_000)
    // Identity check, so an equal but newer pairing is never expired here.
    if (_pending.value === pairing) {
        confirmWindowExpired()
    }
}
