package com.pelriren.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * STAND-IN (tests and the start only, never the app): the outside HTTPS servers the app calls by
 * name, as one JDK HttpsServer on port 443 of the address in the host file (127.0.0.1 unless
 * -Dstandins.address names another loopback address) that serves by Host header and path:
 * mempool.space's price feed (GET /api/v1/prices, from the rates file `prices.json` with the
 * current time), the lane's update manifest (GET lane.wallet.example/android/update.json: 404 until
 * a file `update.json` is put in [updateDir]; no signing key exists here, so the app's own Ed25519
 * check refuses whatever is served), the lane's wake doors ([LaneStandIn]) and the push
 * distributor's endpoint ([DistributorStandIn]).
 * The test JVM's host file (-Djdk.net.hosts.file) maps these names to that address and its trust store
 * trusts the certificate that certificate.groovy makes at build time (pom.xml, surefire argLine).
 * Each Robolectric sandbox loads these classes anew, so the server and all state live in one
 * JVM-wide map of JDK types ([shared]).
 */
object StandInServers {
    private val dir = File(System.getProperty("pelriren.standins", "target/stand-ins"))
    private val prices = File(System.getProperty("pelriren.standins.prices", "stubs/servers/prices.json"))
    val updateDir = File(dir, "update")

    @Suppress("UNCHECKED_CAST")
    internal val shared: ConcurrentHashMap<String, Any> = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("pelriren.standins.shared") { ConcurrentHashMap<String, Any>() } }
    } as ConcurrentHashMap<String, Any>

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> held(key: String, make: () -> T): T = shared.computeIfAbsent(key) { make() } as T

    private val routes get() = held("routes") { ConcurrentHashMap<String, HttpHandler>() }

    /** Serves [handler] for requests to [host] whose path starts with [prefix] (the longest prefix wins). */
    fun route(host: String, prefix: String, handler: HttpHandler) {
        routes["$host $prefix"] = handler
    }

    /** Starts the server once per JVM; later calls do nothing while it runs. */
    fun start() = synchronized(shared) {
        if (shared["server"] != null) return
        route("mempool.space", "/api/v1/prices") { ex ->
            val rates = Json.parseToJsonElement(prices.readText()).jsonObject
            ex.reply(200, JsonObject(mapOf("time" to JsonPrimitive(System.currentTimeMillis() / 1000)) + rates).toString())
        }
        route("lane.wallet.example", "/android/update.json") { ex ->
            val manifest = File(updateDir, "update.json")
            if (manifest.isFile) ex.reply(200, manifest.readText()) else ex.reply(404, "not published")
        }
        LaneStandIn.serve()
        val pass = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // The first provider's TLS: under Robolectric that's Conscrypt, and the JDK's own TLS fails there.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(File(dir, "hosts").readLines().first().substringBefore(' '), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-servers").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("Host")?.substringBefore(':')?.lowercase()
            val path = ex.requestURI.path
            val handler = routes.entries
                .filter { (k, _) -> k.substringBefore(' ') == host && path.startsWith(k.substringAfter(' ')) }
                .maxByOrNull { it.key.length }?.value
            try {
                handler?.handle(ex) ?: ex.reply(404, "nothing here")
            } catch (e: Exception) {
                ex.reply(500, "${e.javaClass.simpleName}: ${e.message}")
            }
        }
        server.start()
        shared["server"] = server
    }

    /** Stops the server, so the app meets a host that doesn't answer. */
    fun stop() = synchronized(shared) { (shared.remove("server") as HttpsServer?)?.stop(0) }
}

internal fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
    close()
}

/** The form of a POST body, or of the query when there's no body. */
internal fun HttpExchange.form(): Map<String, String> {
    val raw = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }.ifEmpty { requestURI.rawQuery.orEmpty() }
    return raw.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
