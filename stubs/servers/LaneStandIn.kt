package com.pelriren.stubs

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * STAND-IN (tests and the start only, never the app): the lane's wake doors at
 * https://lane.wallet.example/wake/{register,unregister,alias,bounces}, served by [StandInServers].
 * It keeps registrations (node id → the form: token = push endpoint, platform, ts, sig), hands out
 * an alias scid per registered node, keeps bounce receipts, and [push] wakes a node by POSTing to
 * its registered endpoint as a lane would; a push that can't be delivered is a bounce.
 * Signatures: the app signs with engine.doorSignature, which the core stand-in makes with an HMAC
 * whose key the lane can't have, so this stand-in only records the sig and checks it's there.
 */
object LaneStandIn {
    private val registrations get() = StandInServers.held("lane.registrations") { ConcurrentHashMap<String, Map<String, String>>() }
    private val aliases get() = StandInServers.held("lane.aliases") { ConcurrentHashMap<String, Long>() }
    // node id → [count, last_unix]
    private val bounces get() = StandInServers.held("lane.bounces") { ConcurrentHashMap<String, LongArray>() }

    /** What the register door holds for [nodeId]: node_id, token, platform, ts, sig. */
    fun registration(nodeId: String): Map<String, String>? = registrations[nodeId]

    /**
     * Wakes [nodeId]: POSTs [message] to its registered webpush endpoint. True when the endpoint
     * took it (then idle the main looper for the distributor's MESSAGE); otherwise a bounce is kept.
     */
    fun push(nodeId: String, message: String = "wake"): Boolean {
        val reg = registrations[nodeId]
        val taken = reg?.get("platform") == "webpush" && runCatching {
            val conn = URL(reg["token"]).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(message.toByteArray()) }
            conn.responseCode.also { conn.disconnect() } in 200..299
        }.getOrDefault(false)
        if (!taken) bounces.compute(nodeId) { _, b -> longArrayOf((b?.get(0) ?: 0) + 1, System.currentTimeMillis() / 1000) }
        return taken
    }

    internal fun serve() = StandInServers.route("lane.wallet.example", "/wake/") { ex ->
        val f = ex.form()
        val node = f["node_id"].orEmpty()
        when {
            node.isEmpty() || f["ts"]?.toLongOrNull() == null -> ex.reply(400, "node_id and ts wanted")
            f["sig"].isNullOrEmpty() -> ex.reply(401, "no signature")
            else -> when (ex.requestMethod + " " + ex.requestURI.path) {
                "POST /wake/register" ->
                    if (f["token"].isNullOrEmpty() || f["platform"] !in setOf("webpush", "fcm")) ex.reply(400, "token and platform wanted")
                    else { registrations[node] = f; ex.reply(200, "registered") }
                "POST /wake/unregister" ->
                    if (registrations.remove(node) != null) ex.reply(200, "retired") else ex.reply(404, "not registered")
                "GET /wake/alias" ->
                    if (!registrations.containsKey(node)) ex.reply(404, "not registered")
                    else ex.reply(200, aliases.computeIfAbsent(node) { ((800_000L + aliases.size) shl 40) or (1L shl 16) }.toString())
                "GET /wake/bounces" -> {
                    val b = bounces[node] ?: longArrayOf(0, 0)
                    val ack = f["ack"]?.toLongOrNull()
                    when {
                        ack == null -> ex.reply(200, """{"count":${b[0]},"last_unix":${b[1]}}""")
                        ack != b[1] -> ex.reply(409, "changed")
                        else -> { bounces[node] = longArrayOf(0, b[1]); ex.reply(200, "cleared") }
                    }
                }
                else -> ex.reply(404, "no such door")
            }
        }
    }
}
