/*
 * Keeps the vow in a plain field, lost when the instance goes away.
 */
package com.pelriren.wallet.ui.backup

/**
 * [BackupVowStore] that keeps the vow in memory only, for the lifetime of the instance.
 */
internal class InMemoryBackupVowStore(initiallyVowed: Boolean = false) : BackupVowStore {
    override var vowed: Boolean = initiallyVowed
}
