package com.pelriren.wallet.ui.tai.wire

/** What [X25519] decided, for the whole process, on first use. */
sealed interface X25519Backend {
    /** The platform provider, by name. */
    data class Platform(val provider: String) : X25519Backend

    /**
     * The pure-JVM implementation: constant-time in its bit operations, though not in
     * `BigInteger` — still the right fallback, and one it reports rather than hides.
     */
    data object BuiltIn : X25519Backend
}
