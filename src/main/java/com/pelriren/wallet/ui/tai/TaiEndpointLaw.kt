package com.pelriren.wallet.ui.tai

import com.pelriren.money.sanitizedChatLine
import java.net.URI

/**
 * Where tai may talk: a paired companion on the user's own network (a private, loopback or
 * link-local address, or a `.local` name), and off that network only the hosted companion the
 * provisioning door minted. Judged from the address alone; no DNS lookup is made.
 */
object TaiEndpointLaw {

    /** [path] on the bonded companion, or null when its saved address may not be used. */
    fun bondUrl(link: TaiCompanionLink, path: String): String? {
        val base = base(link.endpoint) ?: return null
        if (isOwnNetwork(base.host) || (base.https && TaiProvisioningDoor.isHosted(link))) return base.url + path
        return null
    }

    /** [path] on the companion a pairing payload names; off-network only for the minted hosted one. */
    fun pairingUrl(payload: TaiPairPayload, path: String): String? {
        val base = base(payload.endpoint) ?: return null
        val minted = payload.mint?.endpoint == payload.endpoint &&
            TaiProvisioningDoor.hostIsTheDoorsOwn(payload.endpoint)
        if (isOwnNetwork(base.host) || (base.https && minted)) return base.url + path
        return null
    }

    /** The sentence for an address [bondUrl] or [pairingUrl] refused, naming it. */
    fun refusalFor(endpoint: String): String {
        val shown = sanitizedChatLine(endpoint, 120)
        return if (base(endpoint) == null) {
            "that companion address ($shown) isn't one this phone can use — nothing was sent. " +
                "Run `pelriren-companion --offer-pairing` on the Mac for a fresh code."
        } else {
            "that companion ($shown) isn't on your own network, so this phone won't talk to it — nothing was sent. " +
                "Pair a Mac on the network this phone is on."
        }
    }

    /** True for loopback, private and link-local address literals, `localhost` and `.local` names. */
    fun isOwnNetwork(host: String): Boolean {
        val h = host.removeSurrounding("[", "]").lowercase().trimEnd('.')
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".local")) return true
        ipv4(h)?.let { b ->
            return b[0] == 127 || b[0] == 10 || (b[0] == 172 && b[1] in 16..31) ||
                (b[0] == 192 && b[1] == 168) || (b[0] == 169 && b[1] == 254)
        }
        val v6 = h.substringBefore('%')
        if (':' !in v6 || v6.any { !(it.isDigit() || it in 'a'..'f' || it == ':' || it == '.') }) return false
        if (v6 == "::1") return true
        // An IPv4-mapped literal is judged by its v4 part.
        if (v6.startsWith("::ffff:")) return v6.removePrefix("::ffff:").let { ipv4(it) != null && isOwnNetwork(it) }
        val first = v6.substringBefore(':').ifEmpty { return false }.toIntOrNull(16) ?: return false
        // fc00::/7 unique-local, fe80::/10 link-local.
        return (first and 0xfe00) == 0xfc00 || (first and 0xffc0) == 0xfe80
    }

    private class Base(val url: String, val host: String, val https: Boolean)

    // http(s) with a host, no user info, query or fragment; the trailing slash is dropped.
    private fun base(endpoint: String): Base? {
        val uri = runCatching { URI(endpoint.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
        return Base(endpoint.trim().trimEnd('/'), host, scheme == "https")
    }

    private fun ipv4(h: String): IntArray? {
        val parts = h.split('.')
        if (parts.size != 4) return null
        return IntArray(4) { i -> parts[i].takeIf { it.length in 1..3 && it.all(Char::isDigit) }?.toInt()?.takeIf { it <= 255 } ?: return null }
    }
}
