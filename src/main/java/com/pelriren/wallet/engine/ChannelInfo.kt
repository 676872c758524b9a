package com.pelriren.wallet.engine

/** A lightning channel, as the wallet reports it. */
data class ChannelInfo(
    /** This node's id for the channel — the argument close takes. */
    val userChannelId: String,
    /** Hex peer pubkey. */
    val peerNodeId: String,
    val capacitySats: Long,
    val outboundMsat: Long,
    /** Inbound the channel itself reports, in msat. */
    val inboundMsat: Long,
    val ready: Boolean,
    val usable: Boolean,
    /** Depth the funding tx has reached, out of [confirmationsRequired]. */
    val confirmations: Int,
    val confirmationsRequired: Int,
)
