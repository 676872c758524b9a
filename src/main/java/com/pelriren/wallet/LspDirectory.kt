/*
 * Picks the LSP peer a wallet opens with and describes that choice in one line. peerFor passes the
 * dev string through laneLspPeer, so it survives only on regtest, and then through parseOverride;
 * if that fails it falls back to the network's preset. describe repeats the same lookup to explain
 * which path won, or why none did.
 */
package com.pelriren.wallet

/**
 * Resolves which LSP a wallet opens with.
 *
 * Regtest takes only the dev override; mutinynet has the first-party lane.
 */
object LspDirectory {

    /** The first-party lane, used on mutinynet. */
    val firstPartyStaging: LspPeer = LspPeer(
        "033f75a97fb2dffcc3daeb5d8373f0006fe8c2250ae2e2ceec983218fe3f4dc011",
        "lane.wallet.example",
        9760,
        true,
    )

    /**
     * Parses a `node_id@host:port` override, or returns null when it is blank, malformed, has an
     * implausible node id, or a port outside 1..65535.
     */
    fun parseOverride(raw: String?): LspPeer? {
        val s = raw?.trim() ?: ""
        if (s.isEmpty()) return null
        val at = s.indexOf('@')
        if (at < 0) return null
        val nodeId = s.substring(0, at)
        val hostPort = s.substring(at + 1)
        val colon = hostPort.lastIndexOf(':')
        // lastIndexOf splits at the final colon, so a host that contains colons stays whole; a
        // colon at index 0 means an empty host and is rejected.
        if (colon <= 0) return null
        val host = hostPort.substring(0, colon)
        // A non-numeric port, as in host:abc, returns null here; numeric ports are range-checked
        // on the next line.
        val port = hostPort.substring(colon + 1).toIntOrNull() ?: return null
        if (!LspPeer.isPlausibleNodeId(nodeId) || port !in 1..65535) return null
        return LspPeer(nodeId, host, port, true)
    }

    /**
     * The LSP a wallet opens with on [network]: a valid regtest dev override first, then the
     * network's preset lane, else null.
     */
    fun peerFor(network: String, devLspPeer: String?): LspPeer? {
        // A valid regtest override wins over any preset; a malformed one falls through to the
        // presets.
        parseOverride(laneLspPeer(network, devLspPeer))?.let { return it }
        return when (network) {
            "regtest" -> null
            "mutinynet" -> firstPartyStaging
            else -> null
        }
    }

    /**
     * Whether [network] has a lane without any dev override.
     */
    fun networkHasPresetLane(network: String): Boolean = network == "mutinynet"

    /** One line describing the lane for [network]. */
    fun describe(network: String, devLspPeer: String?): String {
        val peer = peerFor(network, devLspPeer)
        val override = laneLspPeer(network, devLspPeer)
        return when {
            // On regtest a found peer can only have come from the override, since regtest has no
            // preset.
            peer != null && network == "regtest" -> peer.toPeerString()!!
            peer != null ->
                peer.toPeerString() + " (first-party lane; the devLsp knob is refused off regtest)"
            // An override that failed to parse is reported rather than silently dropped.
            override != null ->
                "REFUSED — devLsp \"$override\" is not node_id@host:port with a plausible " +
                    "66-hex 02/03 pubkey and a port in 1..65535; the wallet opens with NO lane " +
                    "(a bad pubkey would otherwise fail node startup)"
            // Reached on regtest when no peer was found and no override was given.
            network == "regtest" ->
                "(none) — no devLsp, and regtest has no preset lane"
            else -> "(none) — no lane is declared for \"$network\""
        }
    }
}
