/*
 * Session flag for a declined wallet offer; once set, it stays set.
 */
package com.pelriren.wallet.ui.tai.wallet

class WalletMomentSession {
    var declined: Boolean = false
        private set

    fun markDeclined() {
        declined = true
    }
}
