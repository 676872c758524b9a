package com.pelriren.wallet.ui.tai.wallet

/**
 * Per-receive classification of a layer-1 refusal, persisted in the
 * WalletRecord. The space is closed and the parser is total:
 * unknown, malformed or null input classifies as null, never as
 * HISTORY_NOT_LOADED.
 */
enum class WalletRefusalKind(val wire: String) {
    /** Anonymous receipt is not a plan. */
    ANONYMOUS_RECEIVE("anonymous_receive"),

    /** The history was not loaded when the receive was decided. */
    HISTORY_NOT_LOADED("history_not_loaded");

    /**
     * Stored records hold these wire strings; renaming one makes older records decode with a null
     * kind.
     */
    companion object {
        /** Exact wire match; unknown/malformed/null → null. */
        fun fromWire(raw: String?): WalletRefusalKind? =
            WalletRefusalKind.entries.firstOrNull { it.wire == raw }
    }
}
