package com.pelriren.wallet.engine

/**
 * Holder for the per-instance Tor SOCKS credentials the bridge presents.
 *
 * This is a holder, not a provider: its contract is "no bearer before
 * [adopt]".
 */
object TorSocksDoorAuth {

    /** No bearer by default: asking before anything has been adopted gets `null`. */
    @Volatile
    private var source: () -> TorSocksCredential? = { null }

    /** Point the holder at the core's creds. */
    fun adopt(fromCore: () -> TorSocksCredential?) {
        // The function itself is stored, not its result, so each current() asks the core again;
        // @Volatile makes the swap visible across threads.
        source = fromCore
    }

    /** The bearer to present into the door, or `null` when nothing stands. */
    fun current(): TorSocksCredential? = source()

    /** True when some creds are available to present. */
    fun standing(): Boolean = current() != null

    /** Test-only: drop back to the unadopted default. */
    internal fun resetForTest() {
        source = { null }
    }
}
