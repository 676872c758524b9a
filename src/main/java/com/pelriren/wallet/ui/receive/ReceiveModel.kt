package com.pelriren.wallet.ui.receive

import com.pelriren.money.moneyInputFiltered
import com.pelriren.wallet.JitProbeDecision
import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.LaneTerms
import com.pelriren.wallet.engine.ReceiveQuote
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State holder for the Receive screen: mints the on-chain address, the
 * lane invoice and the offer, requests quotes, and publishes everything as
 * plain `StateFlow`s. Every engine call goes through [gated], which waits for
 * a live wallet and runs the call on [io].
 * @property engine the wallet engine the calls are made against.
 * @property scope the scope every coroutine of this class is launched in.
 */
class ReceiveModel(private val engine: WalletEngine,
                   private val scope: CoroutineScope,
                   private val io: CoroutineDispatcher = Dispatchers.IO,
                   private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
                   private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
                   val locale: Locale = Locale.getDefault(),
                   private val hasJitLsp: Boolean = true,
                   private val jitProbe: JitProbeDecision = JitProbeDecision.Probe,
                   private val maxJitFeeSats: suspend () -> Long = { Long.MAX_VALUE },
                   private val walletLive: () -> Boolean = { true },
                   private val gateTimeoutSeconds: Int = EngineGates.DEFAULT_TIMEOUT_SECONDS) {
    // True while the shown address came from cache. Cleared by a successful mint or by
    // forgetWallet.
    private var chainAddressIsCached: Boolean = false

    // Bumped only by forgetWallet. Each round captures it at its start and writes results only
    // while it is unchanged, so late results for a forgotten wallet are dropped.
    private var walletGeneration: Int = 0

    private val quoteInFlight = AtomicBoolean(false)
    private val _engineState = MutableStateFlow<EngineState>(EngineState.Starting)
    val engineState = _engineState.asStateFlow()
    private val _chainAddress = MutableStateFlow<String?>(null)
    val chainAddress = _chainAddress.asStateFlow()
    private val _offer = MutableStateFlow<String?>(null)
    val offer = _offer.asStateFlow()
    private val _jitInvoice = MutableStateFlow<String?>(null)
    val jitInvoice = _jitInvoice.asStateFlow()
    private val _offerFailed = MutableStateFlow(false)
    val offerFailed = _offerFailed.asStateFlow()
    private val _laneUnreachable = MutableStateFlow(false)
    val laneUnreachable = _laneUnreachable.asStateFlow()
    private val _laneRetrying = MutableStateFlow(false)
    /*
     * A manual retry is in flight. Cleared when the mint round launched
     * for it exits; the Job identity (`mintJob`) keeps a superseded
     * round's exit from clearing the flag of the round that replaced it.
     */
    val laneRetrying = _laneRetrying.asStateFlow()
    private val _requesting = MutableStateFlow(false)
    val requesting = _requesting.asStateFlow()
    private val _amountText = MutableStateFlow("")
    val amountText = _amountText.asStateFlow()
    private val _quote = MutableStateFlow<QuoteState?>(null)
    val quote = _quote.asStateFlow()
    private val _minting = MutableStateFlow(false)
    val minting = _minting.asStateFlow()
    private val _errorText = MutableStateFlow<String?>(null)
    val errorText = _errorText.asStateFlow()
    private val _channelCount = MutableStateFlow(0)
    val channelCount = _channelCount.asStateFlow()
    private val _laneTerms = MutableStateFlow<LaneTerms?>(null)
    val laneTerms = _laneTerms.asStateFlow()
    private val _arrival = MutableStateFlow<Arrival?>(null)
    val arrival = _arrival.asStateFlow()

    // False until the first onChannelCount. Until then hasChannel reads the initial 0.
    private var channelCountKnown: Boolean = false

    // Set by start when the count is still unknown, so the first feed makes the entry judgement.
    private var entryJudgementPending: Boolean = false

    private val _openedWithoutChannel = MutableStateFlow(false)
    val openedWithoutChannel = _openedWithoutChannel.asStateFlow()
    private val _nodeId = MutableStateFlow<String?>(null)
    val nodeId = _nodeId.asStateFlow()

    val hasChannel: Boolean
        get() = _channelCount.value > 0

    val jitLsp: Boolean
        get() = hasJitLsp

    val lanePending: Boolean
        get() = jitProbe == JitProbeDecision.PendingEndpoint

    fun onEngineState(state: EngineState) {
        _engineState.value = state
    }

    // Cached codes fill only empty slots; a cached address is marked so
    // the next mint round replaces it.
    fun seedFromCache(cachedOffer: String?, cachedChainAddress: String?) {
        if (_offer.value == null && cachedOffer != null) {
            _offer.value = cachedOffer
        }
        if (_chainAddress.value == null && cachedChainAddress != null) {
            _chainAddress.value = cachedChainAddress
            chainAddressIsCached = true
        }
    }

    fun onStoreOffer(upgraded: String?) {
        if (upgraded != null && upgraded != _offer.value) {
            _offer.value = upgraded
        }
    }

    // Cancels any running mint round and starts a new one; the swap
    // happens under mintLock.
    private fun launchMint() {
        synchronized(mintLock) {
            mintJob?.cancel()
            // The round is created lazily and started only after it is stored in mintJob. An eager
            // start on io could reach its finally before the assignment, fail the identity check,
            // and leave laneRetrying stuck at true.
            mintJob = scope.launch(io, CoroutineStart.LAZY) {
                try {
                    mintCodes()
                } finally {
                    // Release the retrying affordance only if this round
                    // is still the active one.
                    val self = coroutineContext[Job]
                    synchronized(mintLock) {
                        if (mintJob === self) {
                            _laneRetrying.value = false
                        }
                    }
                }
            }
            mintJob!!.start() // lazy: started under the lock
        }
    }

    suspend fun mintCodes() {
        val generation = walletGeneration
        // A cache-restored address is minted afresh.
        if (_chainAddress.value == null || chainAddressIsCached) {
            try {
                val address = gated { it.onchainAddress() }
                if (generation == walletGeneration) {
                    _chainAddress.value = address
                    chainAddressIsCached = false
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed mint is left for the next round.
            }
        }
        // Lane terms are fetched only for a channelless wallet with a JIT
        // LSP whose endpoint is known, and only once.
        val needTerms = hasChannel || !hasJitLsp || jitProbe == JitProbeDecision.PendingEndpoint || _laneTerms.value != null
        if (!needTerms) {
            try {
                val terms = gated { it.laneTerms() }
                if (generation == walletGeneration) {
                    _laneTerms.value = terms
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Terms stay unknown.
            }
        }
        /*
         * The lane invoice is minted only without a channel and when the
         * probe is allowed; a failed mint marks the lane unreachable unless
         * another code is already showing.
         */
        val needProbe = !hasChannel
        // An existing lane invoice is reused; it is dropped only once onArrival matches its
        // payment hash.
        if (needProbe && jitProbe == JitProbeDecision.Probe && _jitInvoice.value == null) {
            try {
                val probe = gated { it.receiveJitVariable() }
                if (generation == walletGeneration) {
                    _jitInvoice.value = probe
                    _laneUnreachable.value = false
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The unreachable flag is set only when no invoice or offer is showing, and only
                // for the current wallet.
                if (generation == walletGeneration && _jitInvoice.value == null && _offer.value == null) {
                    _laneUnreachable.value = true
                }
            }
        } else {
            // No lane card renders, so no failed-lane state is kept.
            if (generation == walletGeneration) {
                _laneUnreachable.value = false
            }
        }
        // A superseded round, or one with no channel to mint an offer
        // onto, ends here.
        if (generation != walletGeneration) return
        if (!hasChannel) return
        if (_offer.value != null) return
        // At most 8 attempts. A delay also follows the last failed one, so up to 8 × 2.5 s = 20 s
        // of waiting, plus each gated call.
        repeat(OFFER_MINT_ATTEMPTS) { attempt ->
            try {
                val minted = gated { it.bolt12Offer("") }
                if (generation == walletGeneration) {
                    _offer.value = minted
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
            // A superseded round returns without setting offerFailed, so the failed card is never
            // shown for a round that was replaced.
            if (generation != walletGeneration) return // superseded
            if (_offer.value != null) return
            delay(OFFER_RETRY_MILLIS) // peer/LSP may still be connecting
        }
        // Every attempt failed: show the failed card.
        if (generation == walletGeneration && _offer.value == null) {
            _offerFailed.value = true
        }
    }

    fun setAmount(new: String) {
        _amountText.value = moneyInputFiltered(new)
        _errorText.value = null
    }

    fun setRequesting(on: Boolean) {
        _requesting.value = on
        if (!on) _quote.value = null
    }

    // One quote request at a time: a double-tap must never produce two
    // quotes racing into `_quote`.
    fun createInvoice() {
        // The flag is released in the finally below, on success, failure or cancellation alike.
        if (!quoteInFlight.compareAndSet(false, true)) return
        scope.launch(io) {
            try {
                requestQuote()
            } finally {
                quoteInFlight.set(false)
            }
        }
    }

    suspend fun requestQuote() {
        // An empty text or one too large for a Long gives null and is reported as a missing
        // amount.
        val amount = _amountText.value.toLongOrNull()
        if (amount == null || amount <= 0) {
            withContext(main) { _errorText.value = "enter an amount in sats" }
            return
        }
        val generation = walletGeneration
        withContext(main) { _minting.value = true }
        try {
            val quote: ReceiveQuote = gated { it.receiveBolt11(amount, "") }
            // Read after the quote arrives; the default Long.MAX_VALUE, like a zero cap, applies no cap.
            val maxFeeSats = maxJitFeeSats()
            val jitFeeMsat = quote.jitFeeMsat
            withContext(main) {
                if (generation == walletGeneration) {
                    // Fee ceiling enforced, not just displayed: refuse the invoice; the QR is never drawn.
                    if (jitFeeMsat != null && maxFeeSats > 0 && feeSatsRoundedUp(jitFeeMsat) > maxFeeSats) {
                        _errorText.value = feeCapRefusal(jitFeeMsat, maxFeeSats, locale)
                    } else {
                        // The stored seconds record when this quote was taken.
                        _quote.value = QuoteState(quote, nowEpochSeconds())
                        // Clears an earlier fee-cap refusal once a quote is accepted.
                        _errorText.value = null
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            withContext(main) { _errorText.value = humanizedLaneError(error.humanMessage) }
        } finally {
            // Cleared on every exit path, including failure and cancellation.
            withContext(main + NonCancellable) { _minting.value = false }
        }
    }

    /*
     * The retry clears the failed card and relaunches the mint loop, whose
     * own failure path can set it again.
     */
    fun retryMint() {
        // Cleared before relaunching, so a repeated failure sets it again only after all attempts
        // are spent.
        _offerFailed.value = false
        // Cleared when the relaunched round exits.
        _laneRetrying.value = true
        launchMint()
    }

    // Guards the swap of `mintJob`.
    private val mintLock = Any()

    private var mintJob: Job? = null

    fun onArrival(paymentKey: String, amountMsat: Long, skimmedMsat: Long?) {
        // An arrival is recorded only while one of our own codes is showing.
        if (_quote.value != null || _jitInvoice.value != null || _offer.value != null) {
            // Only the first arrival is kept until celebrationDone clears it; later ones never
            // overwrite it. A null skim is recorded as 0.
            _arrival.compareAndSet(null, Arrival(amountMsat, paymentKey, skimmedMsat ?: 0L))
        }
        // Once the lane invoice is paid it is spent: drop it and mint again.
        val pendingJit = _jitInvoice.value ?: return
        scope.launch(io) {
            val paymentHash = try {
                // A decode failure yields null, which never equals the non-null paymentKey, so an
                // undecodable invoice is kept.
                engine.decodeBolt11(pendingJit).paymentHash
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            if (paymentHash == paymentKey) {
                _jitInvoice.value = null
                // _jitInvoice is already null here, so the new round mints a fresh lane invoice.
                launchMint()
            }
        }
    }

    fun celebrationDone() {
        _arrival.value = null
        _requesting.value = false
        _quote.value = null
    }

    fun nowSeconds(): Long = nowEpochSeconds()

    // Waits for a live wallet, then runs the engine call on `io`.
    private suspend fun <T> gated(block: suspend (WalletEngine) -> T): T {
        // walletLive() false hands the gate null instead of the engine; the gate gets
        // gateTimeoutSeconds.
        val liveEngine = EngineGates.liveWallet({ _engineState.value }, gateTimeoutSeconds) {
            if (walletLive()) engine else null
        }
        return withContext(io) { block(liveEngine) }
    }

    private fun quietly(block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller still stops.
            throw e
        } catch (e: Exception) {
            // Failures are ignored.
        }
    }

    /**
     * Feeds the channel count, from cache and engine alike. The first feed
     * settles a pending entry judgement; a change in count relaunches the
     * mint loop.
     */
    fun onChannelCount(count: Int) {
        val firstFeed = !channelCountKnown
        channelCountKnown = true
        // Comparing against the starting value of 0 means a first feed of 0 does not relaunch
        // minting.
        val changed = _channelCount.value != count
        _channelCount.value = count
        if (firstFeed && entryJudgementPending) {
            entryJudgementPending = false
            _openedWithoutChannel.value = count == 0
        }
        if (changed) launchMint()
    }

    fun start() {
        // The entry judgement is made on a known count; otherwise it waits
        // for the first feed.
        if (channelCountKnown) {
            // With a known count the judgement is made now and nothing is left pending.
            _openedWithoutChannel.value = !hasChannel
            entryJudgementPending = false
        } else {
            _openedWithoutChannel.value = false
            entryJudgementPending = true
        }
        val generation = walletGeneration
        scope.launch(io) {
            // The node id is fetched once per wallet; forgetWallet clears it so it is fetched
            // again.
            if (_nodeId.value != null) return@launch
            val id = try {
                engine.nodeId()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            // An id fetched for a forgotten wallet is discarded.
            if (generation == walletGeneration) _nodeId.value = id
        }
        // Minting starts every time Receive opens.
        launchMint()
    }

    // A snapshot of the current flow values; it is not updated later.
    fun uiState(
        grouped: Boolean,
        notificationsDenied: Boolean = false,
        claimedName: String? = null,
        nameDomain: String? = null,
    ): ReceiveUiState =
        ReceiveUiState(
            chainAddress.value,
            offer.value,
            jitInvoice.value,
            offerFailed.value,
            requesting.value,
            amountText.value,
            quote.value,
            minting.value,
            errorText.value,
            channelCount.value,
            arrival.value,
            openedWithoutChannel.value,
            laneUnreachable.value,
            lanePending,
            laneRetrying.value,
            nodeId.value,
            laneTerms.value,
            jitLsp,
            grouped,
            notificationsDenied,
            claimedName,
            nameDomain,
            nowSeconds(),
            locale,
        )

    /*
     * Resets everything bound to the current wallet. The generation bump
     * makes the results of any round still running be discarded.
     */
    fun forgetWallet() {
        // An in-flight mint from the wallet being forgotten is cancelled.
        synchronized(mintLock) {
            // The running round is cancelled before the generation bump, so it is both stopped and
            // its pending writes are ignored.
            mintJob?.cancel()
            mintJob = null
        }
        walletGeneration++
        _chainAddress.value = null
        chainAddressIsCached = false
        _offer.value = null
        _jitInvoice.value = null
        _offerFailed.value = false
        _laneUnreachable.value = false
        _laneRetrying.value = false
        _requesting.value = false
        _amountText.value = ""
        _quote.value = null
        _minting.value = false
        _errorText.value = null
        // The next channel feed counts as a first feed again.
        _channelCount.value = 0
        channelCountKnown = false
        entryJudgementPending = false
        _arrival.value = null
        _openedWithoutChannel.value = false
        _nodeId.value = null
        _laneTerms.value = null
    }

    companion object {
        /**
         * 2.5 s between offer mint attempts.
         */
        const val OFFER_RETRY_MILLIS = 2_500L
        const val OFFER_MINT_ATTEMPTS = 8
    }
}
