package com.pelriren.wallet

/**
 * A channel-backup keeper: the VSS URL and the VSS auth URL the backup client talks to.
 */
data class BackupKeeper(
    val vssUrl: String,
    val vssAuthUrl: String,
) {
    /** Host of [vssAuthUrl], without the port. */
    val authHost: String? get() = urlHost(vssAuthUrl)

    /** Host of [vssUrl], without the port. */
    val vssHost: String? get() = urlHost(vssUrl)

    /**
     * True when the pair is not usable as a pinned keeper: either URL is not https, either host is not
     * a dotted LUD-05 hostname, or the two hosts differ.
     */
    val endpointPending: Boolean get() {
        // A URL with no parsable host counts as pending too.
        val hostA = authHost ?: return true
        val hostV = vssHost ?: return true
        return !isHttps(vssAuthUrl) || !isHttps(vssUrl) ||
            !isPinnedKeeperHostname(hostA) || !isPinnedKeeperHostname(hostV) ||
            hostA != hostV
    }

    companion object {
        /**
         * A LUD-05 hostname that also contains a dot, not at its start or end.
         */
        fun isPinnedKeeperHostname(host: String): Boolean =
            isLud05Hostname(host) &&
                '.' in host &&
                !host.startsWith(".") &&
                !host.endsWith(".")

        private fun isHttps(url: String): Boolean = url.startsWith("https://")

        /**
         * The host of [url] without path or port; a bracketed IPv6 literal keeps its brackets.
         * Null when there is no scheme or no host.
         */
        fun urlHost(url: String): String? {
            val schemeEnd = url.indexOf("://")
            // <= 0 also rejects a URL that begins with "://", which has no scheme.
            if (schemeEnd <= 0) return null
            var rest = url.substring(schemeEnd + 3)
            val slash = rest.indexOf('/')
            if (slash >= 0) rest = rest.substring(0, slash)
            if (rest.isEmpty()) return null
            if (rest.startsWith("[")) return rest.substringBefore(']') + "]"
            val colon = rest.lastIndexOf(':')
            // lastIndexOf strips only a trailing port: "keeper.example.org:443" gives
            // "keeper.example.org".
            if (colon >= 0) rest = rest.substring(0, colon)
            return rest.ifEmpty { null }
        }
    }
}
