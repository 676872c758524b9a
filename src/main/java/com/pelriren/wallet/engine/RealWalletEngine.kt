/*
 * Adapts the native wallet binding to the WalletEngine seam. Each override runs one blocking
 * native call on the io dispatcher through ffi, which turns an FfiException into
 * EngineException.Wallet, then converts the binding's unsigned numbers with the toSeam helpers and
 * maps native records and enums into engine types. One volatile wallet handle is shared by all
 * calls: open and restore destroy the current handle before storing a new one, stop destroys it
 * and clears it, and most methods reach it through live(), which throws when it is empty.
 * Seed-session calls and the decode and mnemonic helpers need no open wallet.
 */
package com.pelriren.wallet.engine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.pelriren_ffi.AddressVerdict as UnifiAddressVerdict
import uniffi.pelriren_ffi.Event
import uniffi.pelriren_ffi.FfiException
import uniffi.pelriren_ffi.Wallet

/**
 * The same text that live() throws when no wallet is held.
 */
public const val NO_WALLET_OPEN: String = "no wallet is open"

/** Surfaced when the wallet could not sign for the lane. */
public const val COULD_NOT_SIGN_FOR_LANE: String =
    "the wallet couldn't sign for norvane's lane — try again"

/** Maps one core [Event] to its [EngineEvent]. */
internal fun Event.toEngineEvent(): EngineEvent = when (val e = this) {
    is Event.PaymentSuccessful -> EngineEvent.PaymentSuccessful(
        paymentKey = e.paymentKey,
        feeMsat = e.feeMsat?.toSeamLong(),
    )
    is Event.PaymentFailed -> EngineEvent.PaymentFailed(
        paymentKey = e.paymentKey,
        reason = e.reason,
        category = e.category.toEngineCategory(),
    )
    is Event.PaymentReceived -> EngineEvent.PaymentReceived(
        paymentKey = e.paymentKey,
        amountMsat = e.amountMsat.toSeamLong(),
        skimmedMsat = e.skimmedMsat?.toSeamLong(),
    )
    is Event.ChannelPending -> EngineEvent.ChannelPending(channelId = e.channelId)
    is Event.ChannelReady -> EngineEvent.ChannelReady(channelId = e.channelId)
    is Event.ChannelClosed -> EngineEvent.ChannelClosed(
        channelId = e.channelId,
        reason = e.reason,
    )
    is Event.Other -> EngineEvent.Other(debug = e.debug)
}

/** A literal exhaustive map: a new core category fails the seam
 *  build until it is handled here. */
private fun uniffi.pelriren_ffi.FailureCategory.toEngineCategory(): FailureCategory =
    when (this) {
        // Each native constant maps to the engine constant of the same meaning, one to one.
        uniffi.pelriren_ffi.FailureCategory.RECEIVER_DECLINED ->
            FailureCategory.ReceiverDeclined
        uniffi.pelriren_ffi.FailureCategory.RECEIVER_UNRESPONSIVE ->
            FailureCategory.ReceiverUnresponsive
        uniffi.pelriren_ffi.FailureCategory.NO_ROUTE -> FailureCategory.NoRoute
        uniffi.pelriren_ffi.FailureCategory.INSUFFICIENT_BALANCE ->
            FailureCategory.InsufficientBalance
        uniffi.pelriren_ffi.FailureCategory.EXPIRED -> FailureCategory.Expired
        uniffi.pelriren_ffi.FailureCategory.RETRIES_EXHAUSTED ->
            FailureCategory.RetriesExhausted
        uniffi.pelriren_ffi.FailureCategory.ABANDONED -> FailureCategory.Abandoned
        uniffi.pelriren_ffi.FailureCategory.INCOMPATIBLE -> FailureCategory.Incompatible
        uniffi.pelriren_ffi.FailureCategory.UNEXPECTED -> FailureCategory.Unexpected
    }

/**
 * The engine over the real node, via the UniFFI binding the core built. A [Wallet] is a
 * Rust object, freed by [destroy]. [WalletEngine] is the seam the app sees.
 */
class RealWalletEngine internal constructor(
    private val io: CoroutineDispatcher,
    private val factory: WalletFactory,
) : WalletEngine {

    /**
     * The public entry point, which defaults to Dispatchers.IO and the Bindings factory; the
     * internal constructor accepts any other dispatcher and factory.
     */
    constructor(io: CoroutineDispatcher = Dispatchers.IO) : this(io, WalletFactory.Bindings)

    // Adopt the core's answers once, before any wallet opens.
    init {
        // This runs on the constructing thread, not on io, and anything it throws propagates out
        // of the constructor.
        factory.adoptCoreAnswers()
    }

    @Volatile private var wallet: Wallet? = null

    /** Run a blocking FFI call off the caller, translating the FFI error to an [EngineException]. */
    private suspend fun <T> ffi(block: () -> T): T = withContext(io) {
        // Only FfiException is translated; any other throwable, including an EngineException
        // raised inside block, propagates unchanged.
        try {
            block()
        } catch (e: FfiException) {
            // The user-facing text comes from the binding's humanMessage, not from the exception's
            // message.
            throw EngineException.Wallet(e.humanMessage)
        }
    }

    /** The open wallet, or an [EngineException] if none is active. */
    private fun live(): Wallet = wallet ?: throw EngineException.Wallet("no wallet is open")

    /**
     * Called inside ffi by open and restore. Because a stop failure is swallowed here, a failed
     * stop never blocks opening the next wallet, but anything destroy throws still propagates.
     */
    private fun destroyCurrent() {
        // A stop that fails must not leak the native handle or keep the old wallet around.
        wallet?.let { w ->
            try {
                w.stop()
            } catch (e: FfiException) {
            } finally {
                w.destroy()
                wallet = null
            }
        }
    }

    /**
     * This is a module-level binding call, so it works before any wallet is opened.
     */
    override suspend fun generateMnemonic(twentyFourWords: Boolean): String =
        ffi { uniffi.pelriren_ffi.generateMnemonic(twentyFourWords) }

    override suspend fun open(
        dataDir: String,
        network: String,
        words: String,
        passphrase: String?,
        vssUrl: String?,
        vssAuthUrl: String?,
        lspPeer: String?,
    ) = ffi {
        // If the factory call below throws, the old wallet is already gone and the field stays
        // null, so later calls through live() fail with the no-wallet error.
        destroyCurrent()
        wallet = factory.openWithWords(dataDir, network, words, passphrase, vssUrl, vssAuthUrl, lspPeer)
    }

    /**
     * Follows the same destroy-then-assign order as open, but passes no passphrase, VSS or LSP
     * settings.
     */
    override suspend fun restore(dataDir: String, network: String, words: String) = ffi {
        destroyCurrent()
        wallet = factory.restore(dataDir, network, words)
    }

    /**
     * Unlike destroyCurrent, a stop failure is not swallowed here. The finally block still
     * destroys the handle and clears the field, and then ffi rethrows the error as
     * EngineException. When no wallet is held, this does nothing.
     */
    override suspend fun stop() = ffi {
        wallet?.let { w ->
            try { w.stop() } finally { w.destroy() ; wallet = null }
        }
        // This gives the block type Unit instead of the Unit? that the safe-call let would yield.
        Unit
    }

    override suspend fun seedPhrase(): String = ffi { live().seedPhrase() }

    /**
     * Records keep the order the binding returns. Status and kind strings go through from(), so an
     * unknown status such as "refunded" becomes PaymentStatus.Unknown("refunded") and is not
     * coerced.
     */
    override suspend fun paymentHistory(): List<Payment> = ffi {
        live().paymentHistory().map { p ->
            Payment(
                p.key,
                p.inbound,
                PaymentStatus.from(p.status),
                p.amountMsat?.toSeamLong(),
                PaymentKind.from(p.kind),
                p.unixTimestamp.toSeamLong(),
                p.preimage,
                p.txid,
                p.confirmedHeight?.toSeamInt(),
                p.payerNote,
                p.skimmedMsat?.toSeamLong(),
            )
        }
    }

    /**
     * This is not wrapped in ffi itself: the history fetch switches to io, and InvoiceFate.of then
     * runs in the caller's context.
     */
    override suspend fun invoiceFate(paymentHash: String): InvoiceFate =
        InvoiceFate.of(paymentHistory(), paymentHash)

    override suspend fun removePayment(key: String) = ffi { live().removePayment(key) }

    /**
     * A null height from the binding passes through as null rather than as zero.
     */
    override suspend fun tipHeight(): Int? = ffi { live().tipHeight()?.toSeamInt() }

    override suspend fun sync() = ffi { live().sync() }

    override suspend fun receiveBolt11(amountSats: Long, memo: String): ReceiveQuote = ffi {
        // toULong reinterprets the bits, so a negative amount such as -1 reaches the binding as
        // 18446744073709551615; nothing checks the range here.
        val q = live().receiveBolt11(amountSats.toULong(), memo)
        ReceiveQuote(q.invoice, q.jitFeeMsat?.toSeamLong())
    }

    override suspend fun receiveJitVariable(): String = ffi { live().receiveJitVariable() }

    override suspend fun laneTerms(): LaneTerms = ffi {
        val t = live().laneTerms()
        // Both terms are in sats, unlike the msat JIT fee in ReceiveQuote.
        LaneTerms(t.minReceiveSats.toSeamLong(), t.setupFeeSats.toSeamLong())
    }

    override suspend fun bolt12Offer(description: String): String =
        ffi { live().bolt12Offer(description) }

    override suspend fun onchainAddress(): String = ffi { live().onchainAddress() }

    override suspend fun sendBolt11(invoice: String): String = ffi { live().sendBolt11(invoice) }

    override suspend fun sendBolt12(offer: String, amountSats: Long, payerNote: String?): String =
        ffi { live().sendBolt12(offer, amountSats.toULong(), payerNote) }

    /**
     * A null fee rate passes through as null; a non-null rate is converted like the amount.
     */
    override suspend fun sendOnchain(address: String, amountSats: Long, satPerVb: Long?): String =
        ffi { live().sendOnchain(address, amountSats.toULong(), satPerVb?.toULong()) }

    override suspend fun confirmBroadcast(txid: String): Boolean =
        ffi { live().confirmBroadcast(txid) }

    /**
     * This is module-level and needs no open wallet; the expired flag is taken from the binding's
     * answer.
     */
    override suspend fun decodeBolt11(invoice: String): DecodedInvoice = ffi {
        val d = uniffi.pelriren_ffi.decodeBolt11(invoice)
        DecodedInvoice(d.paymentHash, d.amountMsat?.toSeamLong(), d.payee, d.description, d.expired)
    }

    override suspend fun feeTiers(): FeeTiers = ffi {
        // Inside this with block, the bare name live refers to the fee-tiers record's property,
        // not to the live() function, which would need parentheses.
        with(live().feeTiers()) {
            FeeTiers(
                relaxedSatVb = relaxedSatVb.toSeamLong(),
                normalSatVb = normalSatVb.toSeamLong(),
                prioritySatVb = prioritySatVb.toSeamLong(),
                live = live,
            )
        }
    }

    /**
     * The when has no else branch, so a new native verdict fails the build until it is mapped
     * here.
     */
    override suspend fun classifyAddress(address: String): AddressVerdict = ffi {
        when (live().classifyAddress(address)) {
            UnifiAddressVerdict.VALID -> AddressVerdict.Valid
            UnifiAddressVerdict.WRONG_NETWORK -> AddressVerdict.WrongNetwork
            UnifiAddressVerdict.UNREADABLE -> AddressVerdict.Unreadable
        }
    }

    override suspend fun isValidAddress(address: String): Boolean =
        ffi { live().isValidAddress(address) }

    override suspend fun channels(): List<ChannelInfo> = ffi {
        live().channels().map { c ->
            ChannelInfo(
                userChannelId = c.userChannelId,
                peerNodeId = c.peerNodeId,
                capacitySats = c.capacitySats.toSeamLong(),
                outboundMsat = c.outboundMsat.toSeamLong(),
                inboundMsat = c.inboundMsat.toSeamLong(),
                ready = c.ready,
                usable = c.usable,
                confirmations = c.confirmations.toSeamInt(),
                confirmationsRequired = c.confirmationsRequired.toSeamInt(),
            )
        }
    }

    override suspend fun closeChannel(
        userChannelId: String,
        peerNodeId: String,
        force: Boolean,
    ) = ffi { live().closeChannel(userChannelId, peerNodeId, force) }

    /**
     * Parses the input without an open wallet; one input can yield several readings, one per entry
     * in the returned list.
     */
    override suspend fun seedReadInput(input: String): List<SeedReading> = ffi {
        uniffi.pelriren_ffi.seedReadInput(input).map { r ->
            SeedReading(
                tag = r.tag,
                becomesWallet = r.becomesWallet,
                mainnet = r.mainnet,
                compressed = r.compressed,
                wordCount = r.wordCount?.toSeamInt(),
            )
        }
    }

    /**
     * Returns a session number that the history, sweep-quote, sweep and close calls below take as
     * their handle; the session lives on the native side until seedSessionClose is called with it.
     */
    override suspend fun seedDiscover(
        network: String,
        input: String,
        tag: String,
        passphrase: String?,
        chainHost: String?,
    ): SeedDiscovery = ffi {
        val d = uniffi.pelriren_ffi.seedDiscover(network, input, tag, passphrase, chainHost)
        SeedDiscovery(
            session = d.session.toSeamLong(),
            paths = d.paths.map { p ->
                SeedPath(
                    purpose = p.purpose.toSeamInt(),
                    account = p.account.toSeamInt(),
                    scriptKind = p.scriptKind,
                    addressesUsed = p.addressesUsed.toSeamInt(),
                    balanceSats = p.balanceSats.toSeamLong(),
                    txCount = p.txCount.toSeamInt(),
                    sampleAddress = p.sampleAddress,
                    immatureSats = p.immatureSats.toSeamLong(),
                    own = p.own,
                )
            },
        )
    }

    /**
     * A null height or time passes through as null, and deltaSats is passed on without conversion.
     */
    override suspend fun seedHistory(session: Long): List<SeedHistoryItem> = ffi {
        uniffi.pelriren_ffi.seedHistory(session.toULong()).map { h ->
            SeedHistoryItem(
                txid = h.txid,
                height = h.height?.toSeamInt(),
                time = h.time?.toSeamLong(),
                deltaSats = h.deltaSats,
            )
        }
    }

    override suspend fun seedSweepQuote(
        session: Long,
        toAddress: String,
        satPerVb: Long,
    ): SeedSweepQuote = ffi {
        // The refusal field is copied through as returned; this method does not interpret it.
        val q = uniffi.pelriren_ffi.seedSweepQuote(session.toULong(), toAddress, satPerVb.toULong())
        SeedSweepQuote(
            utxoCount = q.utxoCount.toSeamInt(),
            totalSats = q.totalSats.toSeamLong(),
            feeSats = q.feeSats.toSeamLong(),
            receivesSats = q.receivesSats.toSeamLong(),
            immatureCount = q.immatureCount.toSeamInt(),
            immatureSats = q.immatureSats.toSeamLong(),
            refusal = q.refusal,
        )
    }

    /**
     * The quoted total and fee from seedSweepQuote are sent back to the binding along with the
     * sweep request.
     */
    override suspend fun seedSweep(
        session: Long,
        toAddress: String,
        satPerVb: Long,
        quotedTotalSats: Long,
        quotedFeeSats: Long,
    ): SeedSweepResult = ffi {
        val r = uniffi.pelriren_ffi.seedSweep(
            session.toULong(), toAddress, satPerVb.toULong(),
            quotedTotalSats.toULong(), quotedFeeSats.toULong(),
        )
        SeedSweepResult(
            txid = r.txid,
            feeSats = r.feeSats.toSeamLong(),
            sentSats = r.sentSats.toSeamLong(),
        )
    }

    override suspend fun seedSessionClose(session: Long) = ffi {
        uniffi.pelriren_ffi.seedSessionClose(session.toULong())
    }

    override suspend fun nodeId(): String? = ffi {
        // A blank node id becomes null, so callers see null rather than an empty string.
        live().nodeId().blankToNull()
    }

    /**
     * This reads the field directly instead of calling live(), so with no wallet open it returns
     * null rather than throwing.
     */
    override suspend fun taiWorkerKeypair(): TaiWorkerKeys? = ffi {
        val w = wallet ?: return@ffi null
        val k = w.taiWorkerKeypair()
        TaiWorkerKeys(secretHex = k.secretHex, pubkeyHex = k.pubkeyHex, derivation = k.derivation)
    }

    /**
     * A blank signature counts as failure. The EngineException raised here is not an FfiException,
     * so ffi lets it through unchanged.
     */
    override suspend fun doorSignature(door: String, extra: String, ts: Long): String = ffi {
        live().doorSignature(door, extra, ts.toULong()).blankToNull()
            ?: throw EngineException.Wallet("the wallet couldn't sign for Fernlight's lane — try again")
    }

    /**
     * Units are mixed: the balances are in sats, while inbound capacity stays in msat.
     */
    override suspend fun balances(): Balances = ffi {
        with(live().balances()) {
            Balances(
                onchainSats = onchainSats.toSeamLong(),
                spendableOnchainSats = spendableOnchainSats.toSeamLong(),
                lightningSats = lightningSats.toSeamLong(),
                channelCount = channelCount.toSeamInt(),
                inboundCapacityMsat = inboundCapacityMsat.toSeamLong(),
            )
        }
    }

    /**
     * The scid is reinterpreted with toULong, just as the amounts are.
     */
    override suspend fun setAsyncReceiveAlias(scid: Long) = ffi {
        live().setAsyncReceiveAlias(scid.toULong())
    }

    /**
     * This blocks an io thread for up to timeoutMs. A null from the binding passes through as
     * null, and any event is mapped by toEngineEvent.
     */
    override suspend fun nextEvent(timeoutMs: Long): EngineEvent? = ffi {
        live().nextEvent(timeoutMs.toULong())?.toEngineEvent()
    }

}
