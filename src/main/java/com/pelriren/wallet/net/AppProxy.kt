package com.pelriren.wallet.net

import com.pelriren.wallet.engine.TorSocksDoorAuth
import com.pelriren.wallet.ui.tai.TaiEndpointLaw
import java.io.IOException
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL

/**
 * The single socket chooser for the app's own HTTP reach ([open]), chosen per connection rather
 * than at launch: Tor set and the host not local → the local Tor SOCKS door; the Tai own
 * network, `*.local`, `localhost.localdomain`, or no Tor set → direct.
 */
object AppProxy {
    const val TOR_HOST = "127.0.0.1"

    /**
     * Written by useTor and clearForTest but read on every connection, possibly from other
     * threads; volatile makes a new port visible without a lock.
     */
    @Volatile
    private var torPort: Int? = null

    fun torPort(): Int? = torPort

    /**
     * Route from now on through the SOCKS door at `127.0.0.1:[port]` — unless the destination is
     * mesh-local, which still goes direct ([forHost] decides per connection).
     */
    fun useTor(port: Int) {
        // Rejects 0 and anything above 65535 before any global state changes, so a bad port leaves
        // the previous road as it was.
        require(port in 1..65535) { "not a port: $port" }
        torPort = port
        // Arm the answer to the Tor door's SOCKS credential request.
        Authenticator.setDefault(TorSocksAuthenticator)
    }

    /**
     * Tests only: tear down process-global Tor state so a later test can't inherit a door armed
     * by an earlier test in the same JVM.
     */
    internal fun clearForTest() {
        torPort = null
        // Null removes the process-wide default, so no later request gets a SOCKS answer.
        Authenticator.setDefault(null)
    }

    /**
     * Whether [host] goes direct: a missing or blank host, the Tai own network, `*.local` and
     * `localhost.localdomain`. Bracketed v6 literals are unwrapped first; no DNS lookup is made.
     */
    fun isLocalRoad(host: String?): Boolean {
        // A null host goes direct. Lowercasing lets `Printer.LOCAL` match `.local`. Brackets come
        // off only as a pair: `[::1]` becomes `::1`.
        val h = host?.removeSurrounding("[", "]")?.lowercase() ?: return true
        if (h.isBlank()) return true
        if (TaiEndpointLaw.isOwnNetwork(h) || h.endsWith(".local") || h == "localhost.localdomain") {
            return true
        }
        return false
    }

    /**
     * The road a connection to [host] takes: SOCKS through the Tor door when Tor is set and the
     * host isn't local, else [Proxy.NO_PROXY].
     */
    fun forHost(host: String?): Proxy {
        // Read once so the null check and the SOCKS address use the same port even if useTor runs
        // meanwhile.
        val port = torPort
        return if (port == null || isLocalRoad(host)) {
            Proxy.NO_PROXY
        } else {
            Proxy(Proxy.Type.SOCKS, InetSocketAddress(TOR_HOST, port))
        }
    }

    // Answers the Tor SOCKS door's username/password request with the daemon's SOCKS auth
    // credential, and answers nothing else.
    internal object TorSocksAuthenticator : Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication? {
            // Only the local Tor door gets an answer.
            if (!answersFor(requestingHost, requestingSite, requestingPort, requestingProtocol)) {
                return null
            }
            // The credential is read at the moment of each answer.
            return TorSocksDoorAuth.current()?.toPasswordAuthentication()
        }

        /**
         * Yes only for the Tor port, a SOCKS-family protocol (or none given), and the loopback
         * door at [TOR_HOST].
         */
        internal fun answersFor(
            host: String?,
            site: InetAddress?,
            port: Int,
            protocol: String?,
        ): Boolean {
            // With no Tor port set, nothing gets answered, not even on loopback.
            val door = torPort ?: return false
            if (port != door) return false
            // Case-insensitive prefix match: `SOCKS5` and `socks4` both pass. Any HTTP proxy or
            // server prompt gets no credential.
            if (protocol != null && !protocol.lowercase().startsWith("socks")) return false
            return isLoopback(host, site)
        }

        /** The host must be [TOR_HOST] by name; a known site must also be a loopback address. */
        private fun isLoopback(host: String?, site: InetAddress?): Boolean =
            host == AppProxy.TOR_HOST && (site == null || site.isLoopbackAddress)
    }

    /**
     * The one constructor for the app's HTTP connections, through the [Proxy] [forHost] picks.
     * A SOCKS road with no standing Tor credential refuses with an [IOException] rather than
     * open unauthenticated.
     */
    fun open(url: URL): HttpURLConnection {
        val proxy = forHost(url.host)
        // Checked before openConnection, so no connection object exists for an unauthenticated
        // SOCKS road.
        if (proxy.type() == Proxy.Type.SOCKS && !TorSocksDoorAuth.standing()) {
            throw IOException(TOR_UNAUTHENTICATED_REFUSAL)
        }
        return url.openConnection(proxy) as HttpURLConnection
    }

    const val TOR_UNAUTHENTICATED_REFUSAL =
        "Tor didn't start this launch — your requests are not shielded right now. " +
            "Quit and reopen pelriren to try again."
}
