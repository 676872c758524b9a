/*
 * Declares a suspending POST transport whose default framed call runs one post and hands the split
 * reply body to onFrame.
 */
package com.pelriren.wallet.ui.tai

interface TaiPairTransport {
    suspend fun post(
        url: String,
        body: String,
        bearer: String?,
        timeoutSecs: Long,
    ): TaiPairReply

    suspend fun postFrames(
        url: String,
        body: String,
        timeoutSecs: Long,
        onFrame: (String) -> Unit,
    ): Int {
        // No bearer token is sent, and onFrame runs only after the whole reply body has arrived.
        val reply = post(url, body, bearer = null, timeoutSecs = timeoutSecs)
        TaiWireFrameLines.split(reply.body).forEach(onFrame)
        return reply.status
    }
}
