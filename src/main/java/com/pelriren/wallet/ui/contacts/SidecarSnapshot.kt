package com.pelriren.wallet.ui.contacts

/**
 * The entire connections sidecar in one value, so the Connections screen can group
 * payments by counterparty from a single consistent view.
 */
data class SidecarSnapshot(
    val notes: Map<String, String>,
    val names: Map<String, String>,
    val counterparties: Map<String, String>,
) {
    companion object {
        /**
         * With nothing mapped, contactRows skips every payment and returns no rows.
         */
        val EMPTY = SidecarSnapshot(emptyMap(), emptyMap(), emptyMap())
    }
}
