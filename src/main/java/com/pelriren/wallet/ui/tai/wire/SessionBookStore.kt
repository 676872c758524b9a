/*
 * Extends a session store with loading a stored record and burning it.
 */
package com.pelriren.wallet.ui.tai.wire

interface SessionBookStore : SessionStore {
    @Throws(
        SealRefusal.Io::class,
        SealRefusal.Keystore::class,
        SealRefusal.Torn::class,
        SealRefusal.Unsealed::class,
        SealRefusal.WrongRole::class,
    )
    fun load(): SessionRecord?
    fun burn(): Boolean
    /**
     * The default implementation ignores the bond key and does nothing.
     */
    fun owner(bondKey: String?) {}
}
