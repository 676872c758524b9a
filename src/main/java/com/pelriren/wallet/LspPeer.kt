package com.pelriren.wallet

/**
 * An LSP peer: its node ID, connection address, and whether it offers variable-amount channels.
 */
data class LspPeer(
    val nodeId: String,
    val host: String,
    val port: Int,
    /** Whether this peer offers variable-amount channels. */
    val speaksVariableAmount: Boolean,
) {
    /** No working connection address yet (node ID not plausible). Derived, not stored, so it can't
     *  drift out of sync with `nodeId`. */
    val endpointPending: Boolean get() = !isPlausibleNodeId(nodeId)

    /** The `nodeId@host:port` string, or null when [endpointPending]. */
    fun toPeerString(): String? = if (endpointPending) null else "$nodeId@$host:$port"

    /**
     * Mixed-case hex passes, so two IDs differing only in letter case are both plausible but are
     * not equal strings.
     */
    companion object {
        /**
         * Secp256k1 compressed pubkey shape: 33 bytes = 66 hex chars, prefix `02`/`03`.
         */
        fun isPlausibleNodeId(s: String): Boolean =
            s.length == 66 && (s.startsWith("02") || s.startsWith("03")) &&
                s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }
}
