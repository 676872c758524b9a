/*
 * Three singleton backup-flow stages; being sealed, a when over them can be exhaustive.
 */
package com.pelriren.wallet.ui.backup

/** The steps of the backup flow. */
sealed interface BackupStep {
    data object Warnings : BackupStep
    data object Reveal : BackupStep
    data object Done : BackupStep
}
