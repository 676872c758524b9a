/*
 * Disposing the Compose effect resets the backup ceremony to Warnings, leaving the vow owed.
 */
package com.pelriren.wallet.ui.backup

import androidx.compose.runtime.DisposableEffectResult

class BackupCeremonyDisposable(private val model: BackupModel) : DisposableEffectResult {
    override fun dispose() = model.leave()
}
