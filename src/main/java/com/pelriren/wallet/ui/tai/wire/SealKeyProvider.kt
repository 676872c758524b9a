package com.pelriren.wallet.ui.tai.wire

import javax.crypto.SecretKey

/**
 * Supplies the key that seals a role's state; [SealedFileStore] asks for it on every read and
 * write rather than capturing it once at construction.
 */
interface SealKeyProvider {
    /** This role's seal key. */
    @Throws(SealRefusal.Keystore::class)
    fun sealKey(role: String): SecretKey
}
