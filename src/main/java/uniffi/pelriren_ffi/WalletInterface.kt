/*
 * Declares the operations a wallet object offers its Kotlin callers. These cover balances,
 * channels and peers, Lightning invoices and offers, on-chain addresses and sends, payment
 * history, events polled with a timeout, and stop and sync calls. Only the signatures are fixed
 * here; each implementation supplies all of the behavior.
 */
package uniffi.pelriren_ffi

interface WalletInterface {
    fun `artemisionToken`(): String?
    fun `asyncOffer`(): String
    fun `balances`(): Balances
    fun `bolt12Offer`(`description`: String): String
    fun `channels`(): List<ChannelInfo>
    fun `classifyAddress`(`address`: String): AddressVerdict
    fun `closeChannel`(`userChannelId`: String, `peerNodeId`: String, `force`: Boolean)
    fun `confirmBroadcast`(`txid`: String): Boolean
    fun `connectPeer`(`nodeId`: String, `address`: String)
    fun `doorSignature`(`door`: String, `extra`: String, `ts`: ULong): String
    fun `feeTiers`(): FeeTiers
    fun `isValidAddress`(`address`: String): Boolean
    fun `laneTerms`(): LaneTerms
    /**
     * The nullable result lets a call end without returning an event.
     */
    fun `nextEvent`(`timeoutMs`: ULong): Event?
    fun `nodeId`(): String
    fun `onchainAddress`(): String
    fun `paymentHistory`(): List<Payment>
    fun `receiveBolt11`(`amountSats`: ULong, `memo`: String): ReceiveQuote
    fun `receiveJitVariable`(): String
    fun `removePayment`(`key`: String)
    fun `seedPhrase`(): String
    fun `sendBolt11`(`invoice`: String): String
    fun `sendBolt12`(`offer`: String, `amountSats`: ULong, `payerNote`: String?): String
    /**
     * satPerVb is nullable, so a caller may send without giving a fee rate.
     */
    fun `sendOnchain`(`address`: String, `amountSats`: ULong, `satPerVb`: ULong?): String
    fun `setAsyncReceiveAlias`(`scid`: ULong)
    fun `setAsyncServerPaths`(`blob`: ByteArray)
    fun `stop`()
    fun `sync`()
    fun `taiWorkerKeypair`(): TaiWorkerKeypair
    fun `tipHeight`(): UInt?
    
    companion object
}
