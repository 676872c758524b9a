@file:JvmName("BackupDirectoryKt")

package com.pelriren.wallet

/**
 * Which of the three backup sentences applies, derived only from [BackupFacts].
 */
fun backupPostureSentence(facts: BackupFacts): String = when (facts.posture) {
    BackupPosture.NotBackedUp -> BackupCopy.NOT_BACKED_UP
    // keeper is non-null for these postures; the fallback covers a VSS URL with no parsable host.
    BackupPosture.DevKeeper -> BackupCopy.devKeeper(facts.keeper?.vssHost ?: "the dev host")
    BackupPosture.Keeper -> BackupCopy.keeper(facts.keeper?.vssHost ?: "our keeper")
}
