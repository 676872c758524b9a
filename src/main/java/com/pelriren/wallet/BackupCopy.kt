package com.pelriren.wallet

/**
 * The three wallet backup sentences the app shows, kept in one place so every surface phrases the
 * backup state with the same words.
 *
 * The three sentences partition the keeper postures:
 *  - [NOT_BACKED_UP] — no keeper resolved for this network: the channels live only on this phone.
 *  - [devKeeper] — a dev keeper, named by host.
 *  - [keeper] — the first-party keeper the build resolves.
 */
object BackupCopy {
    /**
     * Sole custody: with no keeper declared, on-chain recovery is all the recovery words can bring back.
     */
    const val NOT_BACKED_UP =
        "Lightning backup: not yet. On this network your channels live only on this phone — " +
            "nothing copies them anywhere else. If this phone is lost, wiped or broken, the " +
            "lightning balance goes with it; your recovery words bring back on-chain funds only. " +
            "Until this line changes, keep on lightning only what you could stand to lose with the phone."

    /** A backup is kept by a dev keeper at [host]. */
    fun devKeeper(host: String) =
        "Lightning backup: on (dev keeper). Your channel state is encrypted on this phone and " +
            "kept by the dev keeper at $host; your recovery words restore it from there."

    /** A backup is kept by the first-party keeper at [host]. */
    fun keeper(host: String) =
        "Lightning backup: on. Your channel state is encrypted on this phone before it leaves, " +
            "and kept at $host — nobody there can read it, and your recovery words restore it."
}
