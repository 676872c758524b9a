package com.pelriren.wallet.ui.tai

/** The sealed doors and the path each one is posted to. */
enum class SealedDoor(val path: String) {
    /**
     * Each path is posted on the road's peer; renaming one moves that door.
     */
    HANDSHAKE("/v2/handshake"),
    SESSION("/v2/session"),
}
