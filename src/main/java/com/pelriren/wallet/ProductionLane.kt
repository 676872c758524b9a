package com.pelriren.wallet

/**
 * The production lane: no development LSP peer.
 */
object ProductionLane : DevLane {
    override val network = "mutinynet"
    /**
     * Null means this lane supplies no development LSP peer.
     */
    override val devLspPeer: String? = null
}
