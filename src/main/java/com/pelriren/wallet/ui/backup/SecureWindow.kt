/*
 * Abstracts setting, clearing and reading a window's secure flag behind an interface.
 */
package com.pelriren.wallet.ui.backup

interface SecureWindow {
    fun setSecureFlag()
    fun clearSecureFlag()
    val secureFlagSet: Boolean
}
