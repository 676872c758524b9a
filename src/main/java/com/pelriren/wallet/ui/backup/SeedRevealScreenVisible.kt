/*
 * Fetches the seed words again when the surface becomes visible, if Reveal lacks them.
 */
package com.pelriren.wallet.ui.backup

suspend fun onScreenShown(model: BackupModel) = model.screenVisible()
