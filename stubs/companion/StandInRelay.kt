package com.pelriren.stubs

import com.pelriren.stubs.StandInCompanion.Companion.obj
import com.pelriren.stubs.StandInCompanion.Companion.refusal
import com.pelriren.wallet.ui.tai.RelayCarriage
import com.pelriren.wallet.ui.tai.parseObject
import com.pelriren.wallet.ui.tai.string
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonNull

/**
 * STAND-IN for the relay mailbox between the phone and a companion program (test class path only,
 * never the app): `POST /relay/v1/<companion id>/inbox` takes a carriage for the companion, which
 * answers it at once; `POST /relay/v1/<companion id>/answer` hands back the answer for an envelope
 * id. Both doors want the phone's bearer for that companion. [handler] can be mounted on any server
 * (the first-party relay's name maps to one); [listen] starts its own loopback listener.
 */
class StandInRelay(vararg companions: StandInCompanion) : AutoCloseable {
    private val companions = companions.toList()
    private val answers = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    val handler = HttpHandler { ex ->
        ex.use {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val parts = ex.requestURI.path.trim('/').split('/')
            val companion = companions.firstOrNull { parts.size == 4 && parts[0] == "relay" && parts[1] == "v1" && it.companionId == parts[2] }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val o = parseObject(body)
            val reply = when {
                companion == null -> refusal("no such mailbox")
                !companion.relayTokenOk(token) -> refusal("this bearer can't use that mailbox")
                parts[3] == "inbox" -> {
                    val carriage = o?.let(RelayCarriage::parse)
                    val payload = carriage?.payload()
                    if (carriage == null || payload == null) {
                        refusal("not a carriage")
                    } else {
                        val answer = companion.serveRelayed(carriage.envelopeId, payload)
                        answers[companion.companionId + carriage.envelopeId] = RelayCarriage.wrap(carriage.envelopeId, answer).encoded()
                        obj("ok" to true).toString()
                    }
                }
                parts[3] == "answer" -> obj(
                    "ok" to true,
                    "reply" to (answers[companion.companionId + o?.string("envelope_id")]?.let(::parseObject) ?: JsonNull),
                ).toString()
                else -> refusal("no such door")
            }
            val out = reply.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.write(out)
        }
    }

    /** Starts a loopback listener for this relay; returns its base URL. */
    fun listen(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/", handler)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-relay").apply { isDaemon = true } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    override fun close() {
        server?.stop(0)
    }
}
