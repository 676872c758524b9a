package com.pelriren.wallet.wake

/**
 * An HTTP reply from the connector: status code and body.
 */
internal data class DoorReply(val status: Int, val body: String)
