/*
 * Carries sealed exchanges to a paired companion over the LAN. Each call builds a bond URL from
 * the link and the door's path, then posts through the transport. An expired transport deadline
 * becomes RoadAnswer.Silence, and other transport failures propagate.
 */
package com.pelriren.wallet.ui.tai

/**
 * The LAN road: a paired companion on the operator's own network, reached through the bond URL.
 * A reply that misses its deadline answers [RoadAnswer.Silence].
 */
class LanSealedRoad(
    private val link: TaiCompanionLink,
    private val transport: TaiPairTransport,
) : SealedRoadTransport {
    override val road: TaiRoad get() = TaiRoad.Lan

    private val endpoint: String get() = link.endpoint

    override suspend fun exchange(door: SealedDoor, payload: String, timeoutSecs: Long): RoadAnswer {
        // A link whose endpoint yields no bond URL is refused before anything is sent, naming that
        // endpoint.
        val url = TaiEndpointLaw.bondUrl(link, door.path) ?: throw BadCompanionEndpoint(endpoint)
        val reply = try {
            transport.post(url, payload, null, timeoutSecs)
        } catch (expired: ReplyDeadlineExpired) {
            return RoadAnswer.Silence
        }
        return RoadAnswer.Bytes(reply.status, reply.body)
    }

    @Throws(BadCompanionEndpoint::class)
    override suspend fun exchangeFrames(
        door: SealedDoor,
        payload: String,
        timeoutSecs: Long,
        onFrame: (String) -> Unit,
    ): RoadAnswer {
        val url = TaiEndpointLaw.bondUrl(link, door.path) ?: throw BadCompanionEndpoint(endpoint)
        val status = try {
            transport.postFrames(url, payload, timeoutSecs, onFrame)
        } catch (expired: ReplyDeadlineExpired) {
            return RoadAnswer.Silence
        }
        // The reply body has already gone to onFrame frame by frame, so the answer carries only
        // the status and an empty body.
        return RoadAnswer.Bytes(status, "")
    }
}
