/*
 * Returns one lazily minted AES key for any role and counts every request in asked, including
 * refused ones; rotate and forget replace or drop that shared key.
 */
package com.pelriren.wallet.ui.tai.wire

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * In-memory [SealKeyProvider]. A single AES-256 key is minted on first use and handed out for every
 * role until [rotate] or [forget] replaces or drops it.
 *
 * [refuseWith]: when set, every [sealKey] throws [SealRefusal.Keystore] instead of handing out a key.
 */
class InMemorySealKey : SealKeyProvider {
    private var key: SecretKey? = null
    var asked = 0
        private set
    var refuseWith: Throwable? = null

    private fun mint(): SecretKey {
        return KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    }

    override fun sealKey(role: String): SecretKey {
        asked++
        refuseWith?.let {
            // The refusal names the requested role, wraps the set throwable as its cause, and
            // appends that throwable's text to the message.
            throw SealRefusal.Keystore(
                role,
                "this phone's secure keystore refused the key that seals its wire state: $it",
                it,
            )
        }
        // The first call, or the first after forget, mints and stores a key; later calls return
        // that same key whatever role is passed.
        return key ?: mint().also { key = it }
    }

    /** Replaces the key with a fresh one (anything sealed under the old key becomes unusable). */
    fun rotate() {
        key = mint()
    }

    /** Drops the key, as if the keystore entry were gone; the next [sealKey] mints a new one. */
    fun forget() {
        key = null
    }
}
