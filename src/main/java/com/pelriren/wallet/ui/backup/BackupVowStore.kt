package com.pelriren.wallet.ui.backup

/**
 * Persists whether the user has made the backup vow.
 */
interface BackupVowStore {
    /** True once the user has confirmed the backup vow. */
    var vowed: Boolean
}
