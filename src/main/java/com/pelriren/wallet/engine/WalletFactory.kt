package com.pelriren.wallet.engine

import uniffi.pelriren_ffi.Wallet
import uniffi.pelriren_ffi.amountlessInvoiceSentence
import uniffi.pelriren_ffi.invoiceExpirySecs
import uniffi.pelriren_ffi.torSocksAuth

/**
 * The ONE reference to the concrete core type. Everything else holds
 * [WalletEngine].
 */
interface WalletFactory {
    /** Opens the wallet with a mnemonic. */
    fun openWithWords(
        dataDir: String,
        network: String,
        words: String,
        passphrase: String?,
        vssUrl: String?,
        vssAuthUrl: String?,
        lspPeer: String?,
    ): Wallet

    /** The restore door: the words enter the core through this port. */
    fun restore(dataDir: String, network: String, words: String): Wallet

    /**
     * Hands the core's own answers across the seam: the invoice lifetime, the
     * amountless-invoice sentence and the Tor SOCKS credentials.
     */
    fun adoptCoreAnswers()

    /** The core wallet behind the facade — one reference, named once. */
    object Bindings : WalletFactory {
        // Arguments go to the core by position, so this order must match Wallet.openWithWords.
        override fun openWithWords(
            dataDir: String,
            network: String,
            words: String,
            passphrase: String?,
            vssUrl: String?,
            vssAuthUrl: String?,
            lspPeer: String?,
        ): Wallet = Wallet.openWithWords(dataDir, network, words, passphrase, vssUrl, vssAuthUrl, lspPeer)

        override fun restore(dataDir: String, network: String, words: String): Wallet =
            Wallet.restore(dataDir, network, words)

        // Until this runs, TorSocksDoorAuth.current() returns null and standing() is false.
        override fun adoptCoreAnswers() {
            InvoiceLifetime.adopt(invoiceExpirySecs().toLong())
            AmountlessSentence.adopt(amountlessInvoiceSentence())
            // The door's per-instance bearer; a null answer means no creds stand.
            TorSocksDoorAuth.adopt {
                // Runs on every TorSocksDoorAuth.current() call, not once here, so a later core
                // answer, or null, shows through.
                torSocksAuth()?.let { TorSocksCredential(it.username, it.password) }
            }
        }
    }
}
