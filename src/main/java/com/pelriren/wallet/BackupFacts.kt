package com.pelriren.wallet

/**
 * A resolved [BackupKeeper] (or null) together with the network it was resolved against.
 */
data class BackupFacts(
    val network: String,
    val keeper: BackupKeeper?,
) {
    /** No keeper means not backed up; on regtest a keeper is the dev keeper. */
    val posture: BackupPosture get() = when {
        // Checked first, so a null keeper is NotBackedUp even on regtest.
        keeper == null -> BackupPosture.NotBackedUp
        network == "regtest" -> BackupPosture.DevKeeper
        else -> BackupPosture.Keeper
    }

    companion object {
        /** Facts with no keeper, on mutinynet. */
        val UNWIRED = BackupFacts(network = "mutinynet", keeper = null)
    }
}
