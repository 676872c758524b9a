package com.pelriren.wallet.ui.tai.wire

/**
 * Static-key key creation with a StrongBox-refusal fallback - pure over an
 * injectable `mint`.
 *
 * StrongBox is attempted ONLY when the platform advertises the feature. A
 * REFUSAL while minting with StrongBox falls back to TEE and reports
 * honestly; a refusal of the fallback is returned as [CustodyOutcome.Refused].
 * [KeyHardware.Tee.strongBoxRefusal] keeps the platform's own words.
 */
fun <K> mintWithFallback(
    strongBoxAdvertised: Boolean,
    mint: (useStrongBox: Boolean) -> K,
): CustodyOutcome<Pair<K, KeyHardware>> {
    // StrongBox is never tried here, so Tee carries no refusal and the blob records plain TEE.
    if (!strongBoxAdvertised) {
        return try {
            CustodyOutcome.Ok(mint(false) to KeyHardware.Tee(null))
        } catch (refusal: Exception) {
            CustodyOutcome.Refused(
                "this phone couldn't lock away its wire identity \u2014 " +
                    "nothing was paired, try again",
                refusal,
            )
        }
    }
    return try {
        CustodyOutcome.Ok(mint(true) to KeyHardware.StrongBox)
    } catch (refusal: Exception) {
        // toString() keeps the exception class and message; a non-null refusal makes wrap write
        // hardware code 3.
        val sentence = refusal.toString()
        try {
            CustodyOutcome.Ok(mint(false) to KeyHardware.Tee(sentence))
        } catch (again: Exception) {
            CustodyOutcome.Refused(
                "this phone couldn't lock away its wire identity \u2014 " +
                    "nothing was paired, try again",
                again,
            )
        }
    }
}
