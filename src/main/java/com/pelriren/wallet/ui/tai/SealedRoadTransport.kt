package com.pelriren.wallet.ui.tai

/**
 * The seam the sealed client couples its logic to: one plain exchange carried over one road. The adapter
 * only carries (status + body, or silence); the sealing law classifies what came back.
 */
interface SealedRoadTransport {

    /** Which road the adapter carries. */
    val road: TaiRoad

    /**
     * One raw attempt: send [payload] through [door] on the road's peer, bounded by [timeoutSecs].
     */
    suspend fun exchange(door: SealedDoor, payload: String, timeoutSecs: Long): RoadAnswer

    /**
     * Like [exchange], but also hands each frame line of a byte answer to [onFrame].
     *
     * The default performs the whole-body exchange and then splits the body into its frame lines.
     */
    @Throws(BadCompanionEndpoint::class)
    suspend fun exchangeFrames(
        door: SealedDoor,
        payload: String,
        timeoutSecs: Long,
        onFrame: (String) -> Unit,
    ): RoadAnswer {
        // Frames reach onFrame only after the whole body has arrived, not as the body streams in.
        val answer = exchange(door, payload, timeoutSecs)
        // Silence yields no frames at all.
        if (answer is RoadAnswer.Bytes) {
            // Surface the whole body as its frames, one line each.
            TaiWireFrameLines.split(answer.body).forEach(onFrame)
        }
        // The answer comes back unchanged, so the caller still sees the status and the full body.
        return answer
    }
}
