/*
 * Accepting the warnings calls showWords, which fetches the phrase and moves to Reveal.
 */
package com.pelriren.wallet.ui.backup

suspend fun acknowledgeWarnings(model: BackupModel) = model.showWords()
