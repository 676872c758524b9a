package com.pelriren.wallet.wake

import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/** The lane's wake doors under one [base] URL. */
data class LaneDoors(val base: String) {
    val register: String get() = "$base/wake/register"
    val unregister: String get() = "$base/wake/unregister"
    val alias: String get() = "$base/wake/alias"
    val bounces: String get() = "$base/wake/bounces"
}

/** The port of the lane's doors on a regtest dev host. */
const val REGTEST_DOOR_PORT = 8093

/**
 * The doors' base on [host]: plain http on the regtest dev host, https elsewhere; null without a
 * host, so the wallet runs without lane registration.
 */
fun laneDoorBase(network: String, host: String?): String? = when {
    host.isNullOrBlank() -> null
    network == "regtest" -> "http://$host:$REGTEST_DOOR_PORT"
    else -> "https://$host"
}

private fun form(vararg pairs: Pair<String, String>): String =
    pairs.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }

/** The register door's body; [token] is what the signature's extra carried. */
fun registerForm(nodeId: String, token: String, platform: TokenPlatform, ts: Long, sig: String): String =
    form("node_id" to nodeId, "token" to token, "platform" to platform.wire, "ts" to "$ts", "sig" to sig)

fun unregisterForm(nodeId: String, ts: Long, sig: String): String =
    form("node_id" to nodeId, "ts" to "$ts", "sig" to sig)

/** The query of a signed read (alias, bounces). */
fun signedQuery(nodeId: String, ts: Long, sig: String): String =
    form("node_id" to nodeId, "ts" to "$ts", "sig" to sig)

/** What a bounce acknowledgement signs as its extra. */
fun bounceAckExtra(lastUnix: Long): String = "ack=$lastUnix"

fun bounceAckQuery(nodeId: String, lastUnix: Long, ts: Long, sig: String): String =
    signedQuery(nodeId, ts, sig) + "&" + bounceAckExtra(lastUnix)

/** `{"count":N,"last_unix":T}` with whole, non-negative numbers; anything else is null. */
fun parseBounceReceipt(body: String): BounceReceipt? = try {
    val o = JSONObject(body.trim())
    val count = o.opt("count").takeIf { it is Int || it is Long } as Number?
    val last = o.opt("last_unix").takeIf { it is Int || it is Long } as Number?
    if (count == null || last == null || count.toLong() < 0 || last.toLong() < 0) null
    else BounceReceipt(count.toLong(), last.toLong())
} catch (e: JSONException) {
    null
}

/** 200 cleared, 409 the slot changed since it was read, anything else refused. */
fun ackVerdict(status: Int, body: String): AckVerdict = when (status) {
    200 -> AckVerdict.Cleared
    409 -> AckVerdict.Changed
    else -> AckVerdict.Refused(status, body.trim())
}
