package com.pelriren.wallet.ui.backup

/**
 * Immutable state for the backup flow. [words] holds the mnemonic while it is revealed.
 */
data class BackupState(
    val step: BackupStep = BackupStep.Warnings,
    val words: List<String> = emptyList(),
    val castRefusal: Boolean = false,
    val error: String? = null,
) {
    /** Never print the mnemonic even if this is logged by accident. */
    override fun toString(): String =
        "BackupState(step=$step, words=<redacted:${words.size}>, castRefusal=$castRefusal, error=$error)"
}
