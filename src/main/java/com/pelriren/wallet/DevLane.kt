/*
 * Derives per-network storage names and the dev peer's lane settings from a network string and an
 * optional node_id@host:port peer. Only the exact string regtest is special: it gets its own
 * wallet directory, vault file and keystore alias, and it is the only network where the dev peer
 * passes through laneLspPeer. devLaneHost extracts the host, isLud05Hostname screens it, and the
 * VSS URL and note functions build on both.
 */
package com.pelriren.wallet

/**
 * The active network and the dev LSP peer. The dev peer only takes effect on regtest; every
 * function below keys on the network and gives its off-regtest answer explicitly.
 */
interface DevLane {
    /** The active network. */
    val network: String

    /** The dev LSP as `node_id@host:port`, or null. */
    val devLspPeer: String?
}

/** Wallet directory for [network]; regtest gets its own. */
fun walletDirName(network: String): String = when (network) {
    "regtest" -> "wallet-regtest"
    else -> "wallet"
}

/** Seed-vault file for [network]; regtest gets its own. */
fun seedVaultFileName(network: String): String = when (network) {
    "regtest" -> "seed-regtest.vault"
    else -> "seed.vault"
}

/** Keystore alias of the seed vault for [network]; regtest gets its own. */
fun seedVaultAlias(network: String): String = when (network) {
    "regtest" -> "pelriren_seed_regtest"
    else -> "pelriren_seed"
}

/** The dev LSP peer, only on regtest; null everywhere else. */
fun laneLspPeer(network: String, devLspPeer: String?): String? = when (network) {
    "regtest" -> devLspPeer
    else -> null
}

/** The host of [devLspPeer] (`node_id@host:port` → `host`), or null when it lacks that shape. */
fun devLaneHost(devLspPeer: String?): String? =
    devLspPeer?.let { peer ->
        peer.indexOf('@').takeIf { it >= 0 }
            ?.let { peer.substring(it + 1) }
            ?.let { hostPort ->
                hostPort.lastIndexOf(':').takeIf { it > 0 }?.let { hostPort.substring(0, it) }
            }
    }

/** Whether [host] looks like a hostname: it has a letter, no colon and no leading `[`, so it is
 * neither an IPv4 nor an IPv6 literal. LUD-05 derives the linking key from a domain. */
fun isLud05Hostname(host: String): Boolean =
    host.any { it.isLetter() } && !host.contains(':') && !host.startsWith("[")

/**
 * The regtest VSS URL on the dev LSP's host, or null off regtest, without a host, or when the
 * host is not a hostname ([isLud05Hostname]).
 */
fun devVssUrl(network: String, devLspPeer: String?): String? {
    // First gate: every other network, mutinynet included, gets no VSS URL.
    if (network != "regtest") return null
    // Second gate: no peer or a malformed one gives no host; for abc@:9735 the colon sits at index
    // 0, so the host is null.
    val host = devLaneHost(devLspPeer) ?: return null
    // Third gate: a numeric IPv4 host has no letter and a bracketed IPv6 host starts with [, so
    // both stop here.
    if (!isLud05Hostname(host)) return null
    // The host keeps the exact form it had in the peer string; only the fixed port and path differ
    // from the auth URL.
    return "http://$host:8092/vss"
}

/**
 * The VSS auth URL on the same host, or null whenever [devVssUrl] is null.
 */
fun devVssAuthUrl(network: String, devLspPeer: String?): String? {
    // Running the full VSS check first makes this URL null in exactly the same cases, so the two
    // URLs are always both present or both absent.
    devVssUrl(network, devLspPeer) ?: return null
    val host = devLaneHost(devLspPeer) ?: return null
    return "http://$host:8091/auth"
}

/** The VSS URL, or a line saying why there is none. */
fun laneVssNote(network: String, devLspPeer: String?): String = devVssUrl(network, devLspPeer)
    ?: when {
        // The branches replay devVssUrl's gates in the same order to name the one that refused.
        network != "regtest" ->
            "(none) — Artemision is regtest-only"
        // Without a host there is nothing to derive a URL from.
        devLaneHost(devLspPeer) == null -> "(none) — no devLsp, so no host to derive from"
        // A host exists, so devVssUrl refused it for not being a hostname.
        else ->
            "REFUSED — \"${devLaneHost(devLspPeer)}\" is a bare IP and LUD-05 derives the linking " +
                "key from a DOMAIN, so the signer would die in silent retries. The JIT lane still " +
                "works; the backup lake does not. Use the Mac's hostname to get it."
    }

/**
 * Whether there is a JIT lane: an explicit [lane], or one preset for [network].
 */
fun hasJitLane(network: String, lane: LspPeer?): Boolean =
    lane != null || LspDirectory.networkHasPresetLane(network)
