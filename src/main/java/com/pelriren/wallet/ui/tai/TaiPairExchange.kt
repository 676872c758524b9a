package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.Session
import com.pelriren.wallet.ui.tai.wire.SessionRole
import com.pelriren.wallet.ui.tai.wire.SessionTransport

/**
 * The result of pairing the phone with a companion from a [TaiPairPayload].
 *
 * It never holds the PAIR_SECRET directly, and [toString] prints only the endpoint, companion id and
 * device id.
 *
 * @property payload The parsed pairing payload this exchange was made from.
 * @property deviceId The identifier of this phone.
 * @property session The session established with the companion.
 * @property companionStaticPub The companion's static public key (raw bytes).
 * @property phoneStaticPub The phone's static public key (raw bytes).
 */
class TaiPairExchange(
    val payload: TaiPairPayload,
    val deviceId: String,
    val session: Session,
    val companionStaticPub: ByteArray,
    val phoneStaticPub: ByteArray,
) {
    /**
     * Leaves out the payload's secret and both static keys, so string interpolation cannot expose
     * key material.
     */
    override fun toString(): String =
        "TaiPairExchange(endpoint=${payload.endpoint}, companionId=${payload.companionId}, deviceId=$deviceId)"

    /**
     * scripted fills each of the five 32-byte arrays with its own value, 1 to 5, so no two are
     * equal; the session takes the INITIATOR role.
     */
    companion object {
        /**
         * Builds an exchange with fixed placeholder keys and session material instead of a real
         * handshake.
         */
        fun scripted(
            payload: TaiPairPayload,
            deviceId: String = "fake-device",
        ): TaiPairExchange =
            TaiPairExchange(
                payload,
                deviceId,
                Session.fromTransport(SessionTransport(ByteArray(32) { 1 }, ByteArray(32) { 2 }, ByteArray(32) { 3 }), SessionRole.INITIATOR, 0L),
                ByteArray(32) { 4 },
                ByteArray(32) { 5 },
            )
    }
}
