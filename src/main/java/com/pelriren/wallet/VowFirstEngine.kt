/*
 * Wraps a WalletEngine so that making recovery words first records that a backup is owed. The flag
 * is set in memory and, when the store is a DurableVow, committed before the wrapped engine is
 * asked for words. Every other member forwards its arguments to the wrapped engine and returns
 * that engine's result unchanged. The wrapper holds no state of its own beyond the two references
 * it is given.
 */
package com.pelriren.wallet

import com.pelriren.wallet.engine.AddressVerdict
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.ChannelInfo
import com.pelriren.wallet.engine.DecodedInvoice
import com.pelriren.wallet.engine.EngineEvent
import com.pelriren.wallet.engine.EngineException
import com.pelriren.wallet.engine.FeeTiers
import com.pelriren.wallet.engine.InvoiceFate
import com.pelriren.wallet.engine.LaneTerms
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.ReceiveQuote
import com.pelriren.wallet.engine.SeedDiscovery
import com.pelriren.wallet.engine.SeedHistoryItem
import com.pelriren.wallet.engine.SeedReading
import com.pelriren.wallet.engine.SeedSweepQuote
import com.pelriren.wallet.engine.SeedSweepResult
import com.pelriren.wallet.engine.TaiWorkerKeys
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.persist.DurableVow
import com.pelriren.wallet.ui.backup.BackupVowStore
import java.util.concurrent.CancellationException

/** The money refuses to exist before the vow does.
 *
 * A decorator around the real engine: every call is passed straight through, except
 * [generateMnemonic], which marks the backup vow owed *before* delegating. A caller that observes
 * success and then fails to show a word still owes a backup, so the flag is set first.
 *
 * When the store is a [DurableVow], the flag is committed before any words are made; if that commit
 * fails, no words are made at all. */
internal class VowFirstEngine(
    private val inner: WalletEngine,
    private val vow: BackupVowStore,
) : WalletEngine {

    override suspend fun generateMnemonic(twentyFourWords: Boolean): String {
        // This is set before any check or commit, so even a store that is not durable holds true
        // by the time words can exist. A failed commit below does not set it back to false.
        vow.vowed = true
        // Durably, when the store supports it. Any failure to record the vow stops the words from
        // being made, and the message says what that means for the user.
        if (vow is DurableVow) {
            // The smart cast to DurableVow makes commit callable here. Stores without it get only
            // the in-memory flag and go straight to the wrapped engine.
            try {
                vow.commit()
            } catch (arrival: CancellationException) {
                // This catch must come before the Throwable one, or cancellation would be
                // swallowed and reported as a wallet error. Kotlin coroutines'
                // CancellationException is this same JVM class, so a cancelled caller sees the
                // cancellation itself.
                throw arrival // a cancelled scope is passed on unchanged
            } catch (_: Throwable) {
                // Any other failure, including JVM Errors, becomes this one wallet error. Only the
                // message is carried, not the original throwable.
                throw EngineException.Wallet(
                    "this phone couldn't record that a backup is owed, so no recovery words were made — try again",
                )
            }
        }
        // This is reached only once the flag is set and any commit has returned normally. If the
        // wrapped engine throws here, the exception passes out unchanged and the flag stays true.
        return inner.generateMnemonic(twentyFourWords)
    }

    /**
     * From here on, each member forwards to the wrapped engine without reading or changing the
     * vow.
     */
    override suspend fun removePayment(key: String) = inner.removePayment(key)
    override suspend fun open(dataDir: String, network: String, words: String,
                              passphrase: String?,
                              vssUrl: String?, vssAuthUrl: String?, lspPeer: String?) =
        inner.open(dataDir, network, words, passphrase, vssUrl, vssAuthUrl, lspPeer)
    /**
     * Restoring from existing words does not set the vow; only generateMnemonic does.
     */
    override suspend fun restore(dataDir: String, network: String, words: String) =
        inner.restore(dataDir, network, words)
    /**
     * Reading the phrase back forwards as-is and does not clear the owed flag.
     */
    override suspend fun seedPhrase(): String = inner.seedPhrase()
    @Throws(EngineException.Wallet::class)
    override suspend fun doorSignature(door: String, extra: String, ts: Long): String =
        inner.doorSignature(door, extra, ts)
    override suspend fun taiWorkerKeypair(): TaiWorkerKeys? = inner.taiWorkerKeypair()
    @Throws(EngineException.Wallet::class)
    override suspend fun nodeId(): String? = inner.nodeId()
    override suspend fun balances(): Balances? = inner.balances()
    override suspend fun sync() = inner.sync()
    override suspend fun onchainAddress(): String = inner.onchainAddress()
    override suspend fun sendOnchain(address: String, amountSats: Long, satPerVb: Long?): String =
        inner.sendOnchain(address, amountSats, satPerVb)
    override suspend fun sendBolt12(offer: String, amountSats: Long, payerNote: String?): String =
        inner.sendBolt12(offer, amountSats, payerNote)
    override suspend fun decodeBolt11(invoice: String): DecodedInvoice = inner.decodeBolt11(invoice)
    override suspend fun isValidAddress(address: String): Boolean = inner.isValidAddress(address)
    override suspend fun classifyAddress(address: String): AddressVerdict = inner.classifyAddress(address)
    override suspend fun receiveBolt11(amountSats: Long, memo: String): ReceiveQuote =
        inner.receiveBolt11(amountSats, memo)
    override suspend fun feeTiers(): FeeTiers = inner.feeTiers()
    @Throws(EngineException.Wallet::class)
    override suspend fun seedReadInput(input: String): List<SeedReading> = inner.seedReadInput(input)
    override suspend fun seedDiscover(network: String, input: String, tag: String,
                                      passphrase: String?, chainHost: String?): SeedDiscovery =
        inner.seedDiscover(network, input, tag, passphrase, chainHost)
    override suspend fun seedHistory(session: Long): List<SeedHistoryItem> =
        inner.seedHistory(session)
    override suspend fun seedSweepQuote(session: Long, toAddress: String, satPerVb: Long): SeedSweepQuote =
        inner.seedSweepQuote(session, toAddress, satPerVb)
    /**
     * The quoted total and fee are forwarded untouched. Any comparison against the actual sweep is
     * left to the wrapped engine.
     */
    @Throws(EngineException.Wallet::class)
    override suspend fun seedSweep(session: Long, toAddress: String, satPerVb: Long,
                                   quotedTotalSats: Long, quotedFeeSats: Long): SeedSweepResult =
        inner.seedSweep(session, toAddress, satPerVb, quotedTotalSats, quotedFeeSats)
    override suspend fun confirmBroadcast(txid: String): Boolean =
        inner.confirmBroadcast(txid)
    override suspend fun seedSessionClose(session: Long) =
        inner.seedSessionClose(session)
    override suspend fun receiveJitVariable(): String = inner.receiveJitVariable()
    override suspend fun setAsyncReceiveAlias(scid: Long) =
        inner.setAsyncReceiveAlias(scid)
    override suspend fun laneTerms(): LaneTerms = inner.laneTerms()
    override suspend fun tipHeight(): Int? = inner.tipHeight()
    override suspend fun bolt12Offer(description: String): String =
        inner.bolt12Offer(description)
    override suspend fun sendBolt11(invoice: String): String = inner.sendBolt11(invoice)
    @Throws(EngineException.Wallet::class)
    override suspend fun invoiceFate(paymentHash: String): InvoiceFate =
        inner.invoiceFate(paymentHash)
    override suspend fun channels(): List<ChannelInfo> = inner.channels()
    override suspend fun paymentHistory(): List<Payment> = inner.paymentHistory()
    @Throws(EngineException.Wallet::class)
    override suspend fun closeChannel(userChannelId: String, peerNodeId: String, force: Boolean) =
        inner.closeChannel(userChannelId, peerNodeId, force)
    /**
     * The timeout is passed on as given, and a null result from the wrapped engine is returned as
     * null.
     */
    override suspend fun nextEvent(timeoutMs: Long): EngineEvent? = inner.nextEvent(timeoutMs)
    /**
     * Stopping forwards only; the vow store is left as it is and is not committed again.
     */
    override suspend fun stop() = inner.stop()
}
