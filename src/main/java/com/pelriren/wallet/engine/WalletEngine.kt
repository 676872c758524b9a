/*
 * Declares the one contract the app holds for a wallet, so callers never name the core type and
 * every signature uses only domain and UI types. Every member is a suspend function and must be
 * called from a coroutine. The wallet is opened or restored with a data directory, a network and
 * the words, and stopped with stop. The seed-tool calls after seedDiscover take a Long session,
 * and seedSessionClose takes the same handle.
 */
package com.pelriren.wallet.engine

/**
 * The port: everything the app needs from a wallet. Domain and UI types only — no seam type may
 * appear in a signature.
 */
interface WalletEngine {
    /**
     * The passphrase, VSS URLs and LSP peer default to null, so a caller passes only the three
     * required strings unless it has these extras.
     */
    suspend fun open(
        dataDir: String,
        network: String,
        words: String,
        passphrase: String? = null,
        vssUrl: String? = null,
        vssAuthUrl: String? = null,
        lspPeer: String? = null,
    )
    suspend fun restore(dataDir: String, network: String, words: String)
    suspend fun stop()

    suspend fun generateMnemonic(twentyFourWords: Boolean): String
    suspend fun isValidAddress(address: String): Boolean

    /**
     * The Throws annotation puts EngineException.Wallet into the JVM signature, so Java callers
     * must handle it; Kotlin callers are not forced to.
     */
    @Throws(EngineException.Wallet::class)
    suspend fun nodeId(): String?
    suspend fun sync()
    suspend fun tipHeight(): Int?
    suspend fun balances(): Balances?
    suspend fun channels(): List<ChannelInfo>

    /** This device's payment activity. */
    suspend fun paymentHistory(): List<Payment>

    /** Erase one recorded payment. */
    suspend fun removePayment(key: String)
    suspend fun receiveJitVariable(): String

    suspend fun receiveBolt11(amountSats: Long, memo: String): ReceiveQuote
    suspend fun sendBolt11(invoice: String): String

    suspend fun decodeBolt11(invoice: String): DecodedInvoice
    suspend fun bolt12Offer(description: String): String
    suspend fun sendBolt12(offer: String, amountSats: Long, payerNote: String?): String
    suspend fun setAsyncReceiveAlias(scid: Long)
    suspend fun onchainAddress(): String
    suspend fun sendOnchain(address: String, amountSats: Long, satPerVb: Long?): String

    suspend fun laneTerms(): LaneTerms

    suspend fun feeTiers(): FeeTiers
    @Throws(EngineException.Wallet::class)
    suspend fun closeChannel(userChannelId: String, peerNodeId: String, force: Boolean)
    suspend fun nextEvent(timeoutMs: Long): EngineEvent?

    suspend fun classifyAddress(address: String): AddressVerdict
    suspend fun seedPhrase(): String

    /** Open a seed tool session against this wallet's chain source. */
    suspend fun seedDiscover(
        network: String,
        input: String,
        tag: String,
        passphrase: String? = null,
        chainHost: String? = null,
    ): SeedDiscovery

    @Throws(EngineException.Wallet::class)
    suspend fun seedReadInput(input: String): List<SeedReading>
    suspend fun seedHistory(session: Long): List<SeedHistoryItem>
    suspend fun seedSweepQuote(session: Long, toAddress: String, satPerVb: Long): SeedSweepQuote
    /**
     * Takes the same session, address and fee rate as seedSweepQuote, plus a quoted total and a
     * quoted fee as separate values.
     */
    @Throws(EngineException.Wallet::class)
    suspend fun seedSweep(
        session: Long,
        toAddress: String,
        satPerVb: Long,
        quotedTotalSats: Long,
        quotedFeeSats: Long,
    ): SeedSweepResult

    suspend fun seedSessionClose(session: Long)
    suspend fun taiWorkerKeypair(): TaiWorkerKeys?
    @Throws(EngineException.Wallet::class)
    suspend fun doorSignature(door: String, extra: String, ts: Long): String
    suspend fun confirmBroadcast(txid: String): Boolean
    @Throws(EngineException.Wallet::class)
    suspend fun invoiceFate(paymentHash: String): InvoiceFate
}
