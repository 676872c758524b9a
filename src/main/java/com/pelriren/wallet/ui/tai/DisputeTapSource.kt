package com.pelriren.wallet.ui.tai

/**
 * Looks up the recorded dispute audit for a turn.
 */
fun interface DisputeTapSource {
    /** The recorded dispute audit for [turnId], else null. */
    fun auditFor(turnId: String): DisputeTapAudit?

    companion object {
        /** Inert source: no audit for any turn. */
        val None: DisputeTapSource = DisputeTapSource { null }
    }
}
