package com.pelriren.wallet

/**
 * Callback handed to the backup surface: when it finishes, tells the [AppModel] via
 * [AppModel.backupFinished].
 */
internal class PelrirenRootBackupFinished(private val model: AppModel) : () -> Unit {
    /**
     * Forwards every call, so repeated finishes each reach the model.
     */
    override fun invoke() = model.backupFinished()
}
