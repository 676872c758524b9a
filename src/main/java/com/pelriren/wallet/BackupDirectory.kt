package com.pelriren.wallet

/**
 * Which keeper channel backups go to, per network: regtest uses the dev keeper, mutinynet the
 * first-party pair when it is armed and its endpoints pass the pin check.
 */
object BackupDirectory {
    /** Whether the first-party keeper pair is armed. */
    const val FIRST_PARTY_ARMED = true

    /** The first-party staging keeper pair, on the same host as [LspDirectory.firstPartyStaging]. */
    val firstPartyStaging = BackupKeeper(
        vssUrl = "https://${LspDirectory.firstPartyStaging.host}/vss",
        vssAuthUrl = "https://${LspDirectory.firstPartyStaging.host}/auth",
    )

    /**
     * Resolves one network to its keeper, or null. [armed] and [firstParty] are seams so both policy
     * states can be tested.
     *
     *  - regtest resolves to its dev keeper when both dev URLs are present, else null;
     *  - mutinynet resolves to [firstParty] when [armed] and its endpoints are not pending, else null;
     *  - any other network has no keeper.
     */
    internal fun resolve(
        network: String,
        devLspPeer: String?,
        armed: Boolean = FIRST_PARTY_ARMED,
        firstParty: BackupKeeper = firstPartyStaging,
    ): BackupKeeper? = when (network) {
        "regtest" -> {
            val vss = devVssUrl(network, devLspPeer)
            val auth = devVssAuthUrl(network, devLspPeer)
            // Both dev URLs are required; one alone gives no keeper, never a half-filled pair.
            if (vss != null && auth != null) BackupKeeper(vssUrl = vss, vssAuthUrl = auth) else null
        }
        "mutinynet" -> if (armed && !firstParty.endpointPending) firstParty else null
        else -> null
    }

    /** The keeper for [network] under the compiled defaults. */
    fun keeperFor(network: String, devLspPeer: String?): BackupKeeper? = resolve(network, devLspPeer)

    /** One network's backup keeper, described as a single line. */
    fun describe(network: String, devLspPeer: String?): String {
        val armed = keeperFor(network, devLspPeer)
        return when {
            // Must precede the next branch, or a regtest dev keeper would be labelled first-party.
            armed != null && network == "regtest" -> "${armed.vssUrl} (dev keeper, behind ${armed.vssAuthUrl})"
            armed != null -> "${armed.vssUrl} (first-party keeper, behind ${armed.vssAuthUrl})"
            network == "regtest" -> "(none) — ${laneVssNote(network, devLspPeer)}"
            // Reached only when mutinynet resolved to null; "armed but PENDING" matches the state
            // only while FIRST_PARTY_ARMED is true.
            network == "mutinynet" -> "(none) — the first-party keeper is armed but PENDING " +
                "(${firstPartyStaging.vssAuthUrl} is not an https pair on one dotted hostname)"
            else -> "(none) — no keeper is declared for \"${network}\""
        }
    }
}
