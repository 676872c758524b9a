package com.pelriren.wallet.engine

import com.pelriren.core.CoreConstants
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.delay

/**
 * Groups an unsigned amount with commas, 3 digits from the right, the way
 * core does. Negative figures are refused.
 */
fun groupedLikeCore(n: Long): String {
    require(n >= 0) { "core groups unsigned figures only, got $n" }
    val plain = n.toString()
    // This sizes for the worst case of one comma per 3 digits, so the buffer never needs to grow.
    return buildString(plain.length + plain.length / 3) {
        plain.forEachIndexed { i, c ->
            // A separator lands above every 3rd digit counted from the
            // right, never before the leftmost group
            if (i > 0 && (plain.length - i) % 3 == 0) append(',')
            append(c)
        }
    }
}

/**
 * The canonical, versioned message a door is claimed with:
 * `pelriren-door:v1:<door>:<nodeId>:<extra>:<ts>`.
 */
fun canonicalDoorMessage(door: String, nodeId: String, extra: String, ts: Long): String =
    "pelriren-door:v1:$door:$nodeId:$extra:$ts"

/**
 * Test double for [WalletEngine]: scriptable state in, observable effects out, no network.
 */
class FakeWalletEngine : WalletEngine {

    /**
     * The credential is read through the provider handed over in init, so every thread sees the
     * latest write.
     */
    @Volatile
    var scriptedTorSocksCredential: TorSocksCredential? = null

    init {
        // Install the fake's amountless-invoice wording and hand the Tor door the scripted credential.
        AmountlessSentence.adopt("this invoice names no amount \u2014 pelriren can't fill one in yet. Ask them for an invoice with the amount on it.")
        TorSocksDoorAuth.adopt { scriptedTorSocksCredential }
    }

    var scriptedBalances: Balances? = null
    val scriptedHistory: MutableList<Payment> = mutableListOf()

    /** Scripted fates keyed by the trimmed, lowercased payment hash. */
    val scriptedInvoiceFates: MutableMap<String, InvoiceFate> = mutableMapOf()

    /** When set, [invoiceFate] throws EngineException.Wallet with this message. */
    var invoiceFateFailure: String? = null

    var scriptedFeeTiers: FeeTiers = FeeTiers(1L, 5L, 20L, false)

    /** When set, every send throws EngineException.Wallet with this message. */
    var sendFailure: String? = null

    var scriptedNodeId: String? = null

    /**
     * When set, [nodeId] throws EngineException.Wallet with this message.
     */
    var nodeIdFailure: String? = null

    /**
     * Every scid [setAsyncReceiveAlias] has been handed, in call order.
     */
    val aliasScids: MutableList<Long> = mutableListOf()

    /** When set, [doorSignature] throws EngineException.Wallet with this message. */
    var doorSignatureFailure: String? = null

    /** When null, [confirmBroadcast] reports whether any history row carries the txid. */
    var scriptedBroadcastHeard: Boolean? = null

    var scriptedTipHeight: Int? = null

    /** The JIT fee reported with every receive quote; null means none. */
    var scriptedJitFeeMsat: Long? = null

    /** When null, [laneTerms] refuses: the lane provider only quotes per request. */
    var scriptedLaneTerms: LaneTerms? = null

    val scriptedChannels: MutableList<ChannelInfo> = mutableListOf()

    /**
     * Set by open and restore, and cleared only by stop.
     */
    var opened: Boolean = false
        private set

    private val events = ConcurrentLinkedQueue<EngineEvent>()

    /**
     * The readings [seedReadInput] reports; null derives them from the input by format rules.
     */
    var scriptedSeedReadings: List<SeedReading>? = null

    /**
     * Scripted discovery paths. While empty, [seedDiscover] derives one empty path per
     * standard purpose (44/49/84/86).
     */
    val scriptedSeedPaths: MutableList<SeedPath> = mutableListOf()
    val scriptedSeedHistory: MutableList<SeedHistoryItem> = mutableListOf()

    /**
     * When set, [seedDiscover] throws EngineException.Wallet with this message instead
     * of reporting paths.
     */
    var seedDiscoverFailure: String? = null

    /**
     * When set, [seedSweep] throws EngineException.Wallet with this message before the
     * quote check.
     */
    var seedSweepFailure: String? = null

    /** When set, every sweep quote is exactly this one. */
    var scriptedSeedQuote: SeedSweepQuote? = null

    private val seedSessions: MutableSet<Long> = mutableSetOf()

    /** The session ids the fake has handed out that are still open. */
    val openSeedSessions: Set<Long>
        get() = seedSessions.toSet()

    var scriptedWorkerKeys: TaiWorkerKeys? =
        TaiWorkerKeys("1f".repeat(32), "2a".repeat(32), "nip06-v1")

    private var openWords: String? = null

    fun pushEvent(event: EngineEvent) {
        events.add(event)
    }

    override suspend fun generateMnemonic(twentyFourWords: Boolean): String {
        // A fixed phrase, the same on every call.
        val word = "abandon"
        val count = if (twentyFourWords) 24 else 12
        val last = if (twentyFourWords) "art" else "about"
        return (List(count - 1) { word } + last).joinToString(" ")
    }

    override suspend fun open(
        dataDir: String,
        network: String,
        words: String,
        passphrase: String?,
        vssUrl: String?,
        vssAuthUrl: String?,
        lspPeer: String?,
    ) {
        openWords = words
        opened = true
    }

    override suspend fun restore(dataDir: String, network: String, words: String) {
        openWords = words
        opened = true
    }

    override suspend fun stop() {
        opened = false
        // Queued events are dropped, so a reopened wallet starts with an empty queue.
        events.clear()
    }

    override suspend fun seedPhrase(): String {
        // After stop the words are still held but are hidden until the next open or restore.
        return openWords?.takeIf { opened }
            ?: throw EngineException.Wallet("no wallet is open")
    }

    override suspend fun balances(): Balances? = scriptedBalances

    override suspend fun paymentHistory(): List<Payment> =
        scriptedHistory.toList()

    override suspend fun invoiceFate(paymentHash: String): InvoiceFate {
        // The scripted failure takes priority over any scripted or history-derived fate.
        invoiceFateFailure?.let { throw EngineException.Wallet(it) }
        // Scripted keys must already be trimmed and lowercased, or this lookup misses them.
        return scriptedInvoiceFates[paymentHash.trim().lowercase()]
            ?: InvoiceFate.of(scriptedHistory, paymentHash)
    }

    override suspend fun tipHeight(): Int? = scriptedTipHeight

    override suspend fun removePayment(key: String) {
        val found = scriptedHistory.find { it.key == key } ?: return
        // An unknown key returns quietly. Only a row with status Failed can be removed.
        if (found.status != PaymentStatus.Failed) {
            throw EngineException.Wallet("that payment isn't failed — refusing to forget it")
        }
        scriptedHistory.remove(found)
    }

    override suspend fun sync() {
    }

    override suspend fun receiveBolt11(amountSats: Long, memo: String): ReceiveQuote {
        // Zero is accepted and gives "lnbcrt0n1…", which decodes to 0 msat rather than to no
        // amount.
        if (amountSats < 0L) throw EngineException.Wallet("that isn't an amount we can request")
        val n = ++invoiceCounter
        // For 1500 sats as the first invoice this is "lnbcrt1500n1fake0001". decodeBolt11 reads
        // the digits back as 1_500_000 msat and derives the hash "fakehashfake0001".
        val invoice = "lnbcrt${amountSats}n1fake${seq(n)}"
        scriptedHistory.add(
            Payment(
                fakePaymentHash(invoice),
                true,
                PaymentStatus.Pending,
                amountSats * 1000L,
                PaymentKind.Bolt11,
                FAKE_EPOCH + n,
                "fakepreimage${seq(n)}",
                null,
                null,
                null,
                null,
            ),
        )
        return ReceiveQuote(invoice, scriptedJitFeeMsat)
    }

    // Derived from the invoice's tail, so receive and decode agree on the hash.
    private fun fakePaymentHash(invoice: String): String =
        buildString { append("fakehash"); append(invoice.takeLast(8)) }

    /**
     * There are no digits after "lnbcrt", so decodeBolt11 reports no amount. It shares
     * invoiceCounter with receiveBolt11, so the two never repeat a number, but no history row is
     * added.
     */
    override suspend fun receiveJitVariable(): String =
        "lnbcrtjitfake${seq(++invoiceCounter)}"

    override suspend fun laneTerms(): LaneTerms =
        scriptedLaneTerms ?: throw EngineException.Wallet("this network's lane provider only quotes per request")

    override suspend fun bolt12Offer(description: String): String =
        "lno1fake${seq(++offerCounter)}"

    override suspend fun onchainAddress(): String =
        "bcrt1qfake${seq(++addressCounter)}"

    override suspend fun sendBolt11(invoice: String): String =
        send(PaymentKind.Bolt11, amountMsat = null, payerNote = null)

    override suspend fun sendBolt12(offer: String, amountSats: Long, payerNote: String?): String =
        send(PaymentKind.Bolt12, amountMsat = amountSats * 1000L, payerNote = payerNote)

    override suspend fun sendOnchain(address: String, amountSats: Long, satPerVb: Long?): String =
        send(PaymentKind.Onchain, amountMsat = amountSats * 1000L, payerNote = null)

    /**
     * The failure throws before the counter moves, so a failed send uses up no number and adds no
     * history row.
     */
    private fun send(kind: PaymentKind, amountMsat: Long?, payerNote: String?): String {
        sendFailure?.let { throw EngineException.Wallet(it) }
        val n = ++paymentCounter
        val paymentId = "fakepay${seq(n)}"
        scriptedHistory.add(
            Payment(
                paymentId,
                false,
                PaymentStatus.Pending,
                amountMsat,
                kind,
                FAKE_EPOCH + n,
                null,
                // An on-chain send records the very txid it returns.
                if (kind == PaymentKind.Onchain) "faketx${seq(n)}" else null,
                null,
                payerNote,
                null,
            ),
        )
        // The returned txid equals the one stored on the row, so confirmBroadcast finds it when no
        // answer is scripted.
        return if (kind == PaymentKind.Onchain) "faketx${seq(n)}" else paymentId
    }

    /**
     * A scripted answer overrides the history lookup in both directions.
     */
    override suspend fun confirmBroadcast(txid: String): Boolean =
        scriptedBroadcastHeard ?: scriptedHistory.any { it.txid == txid }

    override suspend fun decodeBolt11(invoice: String): DecodedInvoice {
        if (!invoice.startsWith("ln")) throw EngineException.Wallet("that code isn't a lightning invoice")
        val paymentHash = fakePaymentHash(invoice)
        val amountMsat = FAKE_HRP_AMOUNT.find(invoice)
            ?.groupValues?.get(1)?.toLongOrNull()?.let { it * 1_000L }
        return DecodedInvoice(paymentHash, amountMsat, "fakenode", "", false)
    }

    override suspend fun feeTiers(): FeeTiers = scriptedFeeTiers

    override suspend fun classifyAddress(address: String): AddressVerdict {
        return when {
            address.startsWith("bcrt1") || address.startsWith("tb1") -> AddressVerdict.Valid
            address.startsWith("bc1") -> AddressVerdict.WrongNetwork
            else -> AddressVerdict.Unreadable
        }
    }

    override suspend fun isValidAddress(address: String): Boolean =
        classifyAddress(address) == AddressVerdict.Valid

    override suspend fun channels(): List<ChannelInfo> = scriptedChannels.toList()

    override suspend fun closeChannel(userChannelId: String, peerNodeId: String, force: Boolean) {
        val removed = scriptedChannels.removeAll { it.userChannelId == userChannelId }
        if (!removed) throw EngineException.Wallet("no channel with that id")
    }

    override suspend fun seedReadInput(input: String): List<SeedReading> {
        scriptedSeedReadings?.let { return it }
        val trimmed = input.trim()
        if (trimmed.isEmpty()) throw EngineException.Wallet("nothing to read")
        val words = trimmed.lowercase().split(Regex("\\s+"))
        // Only these word counts, with letters only in every word, read as a phrase.
        if (words.size in setOf(12, 15, 18, 21, 24) && words.all { word -> word.all { it.isLetter() } }) {
            return listOf(SeedReading("words", true, null, null, words.size))
        }
        if (trimmed.startsWith("xprv") || trimmed.startsWith("tprv")) {
            // The second reading field is true for xprv and false for tprv.
            return listOf(SeedReading("xprv", false, trimmed.startsWith("xprv"), null, null))
        }
        // Only 51 or 52 characters beginning with 5, K or L read as WIF. Whether the length is 52
        // is passed along.
        if (trimmed.length in 51..52 && (trimmed[0] == '5' || trimmed[0] == 'K' || trimmed[0] == 'L')) {
            return listOf(SeedReading("wif", false, true, trimmed.length == 52, null))
        }
        val isHex = trimmed.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        // Sixty-four hex characters are ambiguous, so both readings are returned.
        if (isHex && trimmed.length == 64) {
            return listOf(
                SeedReading("hex-entropy", false, null, null, 24),
                SeedReading("hex-key", false, null, null, null),
            )
        }
        // Hex of any length other than 64 or 128, and all other input, is refused.
        if (!isHex || trimmed.length != 128) {
            throw EngineException.Wallet("that doesn't read as recovery words, an extended key (xprv), a WIF key, or raw hex")
        }
        return listOf(SeedReading("hex-seed", false, null, null, null))
    }

    override suspend fun seedDiscover(
        network: String,
        input: String,
        tag: String,
        passphrase: String?,
        chainHost: String?,
    ): SeedDiscovery {
        // The scripted failure throws before a session id is handed out, so no session is left
        // open.
        seedDiscoverFailure?.let { throw EngineException.Wallet(it) }
        val paths = if (scriptedSeedPaths.isNotEmpty()) {
            scriptedSeedPaths.toList()
        } else {
            listOf(44 to "legacy", 49 to "wrapped-segwit", 84 to "native-segwit", 86 to "taproot")
                .map { (purpose, label) ->
                    SeedPath(purpose, 0, label, 0, 0L, 0, "bcrt1qseedfake$purpose", 0L, false)
                }
        }
        // Ids start at 1 and only grow, so a closed session's id is never handed out again.
        val session = ++seedSessionCounter
        seedSessions.add(session)
        return SeedDiscovery(session, paths)
    }

    override suspend fun seedHistory(session: Long): List<SeedHistoryItem> {
        requireSeedSession(session)
        return scriptedSeedHistory.toList()
    }

    private fun deriveSeedQuote(satPerVb: Long): SeedSweepQuote {
        // A scripted quote is returned whatever satPerVb is. The sweep's exact-match check then
        // compares against the scripted totals.
        scriptedSeedQuote?.let { return it }
        val foreign = scriptedSeedPaths.filter { !it.own }
        // An immature amount larger than the balance counts as the whole balance, so spendable is
        // never negative.
        val spendable = foreign.map { it.balanceSats - minOf(it.immatureSats, it.balanceSats) }
        // Each foreign path with spendable coins counts as one input. Paths that are empty or
        // fully immature add nothing to the fee.
        val inputCount = spendable.count { it > 0L }
        val totalSats = spendable.sum()
        // Fee for a sweep of inputCount inputs to one output, capped at what there is.
        val feeSats = if (inputCount == 0) 0L else minOf(satPerVb * (inputCount * 68L + 58L), totalSats)
        val immature = foreign.map { minOf(it.immatureSats, it.balanceSats) }
        val netSats = totalSats - feeSats
        val refusal = when {
            inputCount == 0 -> "nothing to sweep \u2014 no coins were found"
            // Below the dust limit the network won't relay the output.
            netSats < CoreConstants.SWEEP_DUST_SATS -> "after the " + groupedLikeCore(feeSats) + " sat mining fee, " +
                groupedLikeCore(netSats) + " sats would remain \u2014 too small for the network to carry"
            else -> null
        }
        val immatureCount = immature.count { it > 0L }
        return SeedSweepQuote(inputCount, totalSats, feeSats, netSats, immatureCount, immature.sum(), refusal)
    }

    override suspend fun seedSweepQuote(
        session: Long,
        toAddress: String,
        satPerVb: Long,
    ): SeedSweepQuote {
        requireSeedSession(session)
        requireSweepDestination(toAddress)
        return deriveSeedQuote(satPerVb)
    }

    override suspend fun seedSweep(
        session: Long,
        toAddress: String,
        satPerVb: Long,
        quotedTotalSats: Long,
        quotedFeeSats: Long,
    ): SeedSweepResult {
        requireSeedSession(session)
        requireSweepDestination(toAddress)
        // The scripted failure comes after the session and destination checks, so those errors win
        // when several apply.
        seedSweepFailure?.let { throw EngineException.Wallet(it) }
        val quote = deriveSeedQuote(satPerVb)
        // The sweep must match the quote exactly; if the chain moved, nothing is signed.
        if (quote.totalSats != quotedTotalSats || quote.feeSats != quotedFeeSats) {
            throw EngineException.Wallet("the chain moved since that quote \u2014 nothing was signed. Ask for a fresh quote and confirm the new numbers.")
        }
        // A quote that refused (no coins, or a net below the dust limit) signs nothing.
        quote.refusal?.let { throw EngineException.Wallet(it) }
        // Only the immature coins stay behind on swept paths.
        for (index in scriptedSeedPaths.indices) {
            val path = scriptedSeedPaths[index]
            if (path.own) continue
            // After a sweep a path keeps only its immature part, so its spendable amount is 0. A
            // later quote on the same paths then refuses with "nothing to sweep" unless the paths
            // are rescripted.
            scriptedSeedPaths[index] = path.copy(balanceSats = minOf(path.immatureSats, path.balanceSats))
        }
        // The check above makes the quoted numbers equal to the derived ones, so the net is total
        // minus fee from the same quote.
        return SeedSweepResult(
            "fakesweep${seq(++sweepCounter)}",
            quotedFeeSats,
            quotedTotalSats - quotedFeeSats,
        )
    }

    override suspend fun seedSessionClose(session: Long) {
        // Closing an unknown or already closed session does nothing.
        seedSessions.remove(session)
    }

    override suspend fun nodeId(): String? {
        nodeIdFailure?.let { throw EngineException.Wallet(it) }
        return scriptedNodeId.blankToNull()
    }

    override suspend fun taiWorkerKeypair(): TaiWorkerKeys? {
        // Returns null whenever no wallet is open, whatever is scripted.
        return scriptedWorkerKeys.takeIf { opened }
    }

    override suspend fun doorSignature(door: String, extra: String, ts: Long): String {
        doorSignatureFailure?.let { throw EngineException.Wallet(it) }
        // The scripted failure is reported even when no wallet is open.
        if (!opened) throw EngineException.Wallet("no wallet is open")
        // Binds every field and the identity: any scripted difference visibly breaks verification.
        return "fakesig(${canonicalDoorMessage(door, scriptedNodeId ?: "", extra, ts)})"
    }

    override suspend fun setAsyncReceiveAlias(scid: Long) {
        if (!opened) throw EngineException.Wallet("no wallet is open")
        aliasScids.add(scid)
    }

    override suspend fun nextEvent(timeoutMs: Long): EngineEvent? {
        // Poll in pump-tick slices until an event arrives or the timeout runs out.
        var waited = 0L
        while (true) {
            events.poll()?.let { return it }
            // A timeout of zero or less polls once and returns null without waiting.
            if (waited >= timeoutMs) return null
            // With a 60 ms timeout this waits 25, 25 and then 10 ms, polling before each wait and
            // once more at the end.
            val slice = minOf(PUMP_TICK_MILLIS, timeoutMs - waited)
            delay(slice)
            waited += slice
        }
    }

    private var paymentCounter = 0
    private var addressCounter = 0
    private var invoiceCounter = 0
    private var offerCounter = 0
    private var seedSessionCounter: Long = 0
    private var sweepCounter = 0

    /**
     * 7 becomes "0007". Values above 9999 come out wider than four digits.
     */
    private fun seq(n: Int): String = n.toString().padStart(4, '0')

    private fun requireSeedSession(session: Long) {
        if (session !in seedSessions) {
            throw EngineException.Wallet("that discovery session has ended \u2014 scan again for fresh numbers")
        }
    }

    private fun requireSweepDestination(toAddress: String) {
        when {
            toAddress.startsWith("bcrt1") || toAddress.startsWith("tb1") -> Unit
            toAddress.startsWith("bc1") -> throw EngineException.Wallet("that destination is a real bitcoin address \u2014 for a different network")
            else -> throw EngineException.Wallet("that destination doesn't read as an address")
        }
    }

    private companion object {
        /** Pinned epoch the fake stamps on its synthetic payments. */
        const val FAKE_EPOCH = 1_700_000_000L

        /** Poll slice for [nextEvent]. */
        const val PUMP_TICK_MILLIS = 25L

        /** Amount-bearing hrp prefix, e.g. `lnbcrt1500n1…` -> 1500 (sats). */
        val FAKE_HRP_AMOUNT = Regex("^ln(?:bcrt|bc|tb)(\\d+)")
    }
}
