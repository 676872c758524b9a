package com.pelriren.wallet.ui.tai.wire

/** A session side with its wire name and the frame directions it sends and receives. */
enum class SessionRole(val wireName: String, val sendDir: String, val recvDir: String) {
    /**
     * Each side's sendDir is the other side's recvDir, so the direction in a sent frame's AAD
     * matches what the peer receives.
     */
    INITIATOR("initiator", "ask", "reply"),
    RESPONDER("responder", "reply", "ask"),
    ;

    companion object {
        /**
         * An unknown wire name gives null instead of throwing.
         */
        fun fromWire(name: String): SessionRole? = entries.firstOrNull { it.wireName == name }
    }
}
