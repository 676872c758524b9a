package com.pelriren.wallet.ui.send

import com.pelriren.money.moneyInputFiltered
import com.pelriren.money.sanitizedNote
import com.pelriren.money.satsFormatted
import com.pelriren.wallet.engine.DecodedInvoice
import com.pelriren.wallet.engine.EngineGates
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.FeeTiers
import com.pelriren.wallet.engine.PaymentStatus
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.ui.auth.SpendAuth
import com.pelriren.wallet.ui.auth.spendRefusalSentence
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives one confirm sheet. The phase starts at Reviewing, moves to Sending only after approval,
 * and ends at Succeeded, Broadcast, Failed, Unverified or StillPending. Only Failed can go back to
 * Reviewing, through tryAgain.
 */
class ConfirmModel(
    /** What this sheet sends. */
    val plan: SendPlan,
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    /** Handed to the engine gate at send time. */
    private val engineState: () -> EngineState,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    /** Asks the user to approve the spend before anything is sent. A refusal
     *  sends nothing and is shown in plain words. */
    private val askBeforeSend: suspend () -> SpendAuth = { SpendAuth.Allowed },
    /** Stores a local note under a payment key. Only called for invoice and
     *  onchain sends, with a non-empty sanitized note. */
    private val rememberLocalNote: (key: String, note: String) -> Unit = { _, _ -> },
    /** Files who a send paid under its engine key — for every send, with or
     *  without a note. */
    private val rememberCounterparty: (key: String, destination: String) -> Unit = { _, _ -> },
    /** Only asked for a payment that ended Failed: the engine's reason for
     *  [key], when it has one. Null falls back to FAILED_FALLBACK_SENTENCE. */
    private val failureReasonFor: suspend (key: String) -> String? = { null },
    /** Called after a successful or broadcast send to leave the sheet. */
    private val onFinished: () -> Unit = {},
    private val gateTimeoutSeconds: Int = EngineGates.DEFAULT_TIMEOUT_SECONDS,
    private val outcomeTimeoutSeconds: Int = OUTCOME_TIMEOUT_SECONDS,
    /** Locale for the sat count in the over-balance sentence. */
    private val locale: Locale = Locale.getDefault(),
) {
    private val _phase = MutableStateFlow<ConfirmPhase>(ConfirmPhase.Reviewing)
    val phase: StateFlow<ConfirmPhase> = _phase.asStateFlow()

    // --- what the screen shows (observe: they arrive after start()) ---
    internal val _decoded = MutableStateFlow<DecodedInvoice?>(null)
    val decoded: StateFlow<DecodedInvoice?> = _decoded.asStateFlow()

    internal val _decodeError = MutableStateFlow<String?>(null)
    val decodeError: StateFlow<String?> = _decodeError.asStateFlow()

    internal val _feeTiers = MutableStateFlow<FeeTiers?>(null)
    val feeTiers: StateFlow<FeeTiers?> = _feeTiers.asStateFlow()

    /** Spendable sats for this plan: lightning outbound for invoices and
     *  offers, the spendable on-chain balance for onchain; null until known. */
    internal val _availableSats = MutableStateFlow<Long?>(null)
    val availableSats: StateFlow<Long?> = _availableSats.asStateFlow()

    // --- user inputs. The amount starts from an onchain plan's prefillSats
    // when it has one, otherwise empty. ---
    private val _amountText = MutableStateFlow((plan as? SendPlan.Onchain)?.prefillSats?.toString() ?: "")
    // An onchain prefill appears as its decimal digits. Invoice and offer plans start empty.
    val amountText: StateFlow<String> = _amountText.asStateFlow()

    /** Optional note: for an offer it travels with the payment, so the payee
     *  sees it; for invoice and onchain sends it stays on this device, keyed by
     *  the payment. Sanitized (sanitizedNote) at send time. Empty = no note. */
    private val _noteText = MutableStateFlow("")
    val noteText: StateFlow<String> = _noteText.asStateFlow()

    private val _feeTier = MutableStateFlow(FeeTier.NORMAL)
    val feeTier: StateFlow<FeeTier> = _feeTier.asStateFlow()

    private val _customFeeText = MutableStateFlow("")
    val customFeeText: StateFlow<String> = _customFeeText.asStateFlow()

    // --- one-shot guards: start() runs its loads once; inFlight keeps a
    //     rapid double tap from running two sends ---
    private var started = false
    // Atomic so two taps on different threads cannot both start a send.
    private val inFlight = AtomicBoolean(false)
    /** True once the engine returned a key or txid for this send. The
     *  outcome mapping in confirmNow reads this. */
    private var committed = false
    /** The txid of a committed onchain send, so a failure after it can still
     *  name what was sent. */
    private var committedTxid: String? = null

    /** Keeps the amount field to what moneyInputFiltered allows. */
    fun onAmountChanged(text: String) {
        _amountText.value = moneyInputFiltered(text, false)
    }

    fun onNoteChanged(text: String) {
        // Editor-level bound only — sanitizedNote still runs at the send
        // boundary.
        _noteText.value = if (text.length > 120) {
            text.take(120)
        } else {
            text
        }
    }

    fun onFeeTierChanged(tier: FeeTier) {
        _feeTier.value = tier
    }

    fun onCustomFeeChanged(text: String) {
        _customFeeText.value = moneyInputFiltered(text, false)
    }

    /** Back to reviewing from a failed terminal; any other phase stays. */
    fun tryAgain() {
        if (_phase.value is ConfirmPhase.Failed) _phase.value = ConfirmPhase.Reviewing
    }

    /** The typed amount in sats, or null when it isn't a positive number. */
    fun enteredSats(): Long? {
        // "0", an empty field and a number that overflows Long all give null.
        return _amountText.value.toLongOrNull()?.takeIf { it > 0 }
    }

    fun feeRateSatVb(): Long {
        if (_feeTier.value == FeeTier.CUSTOM) {
            // Empty or non-numeric text gives 0, which confirmRefusal reports as
            // FEE_MISSING_SENTENCE. Values above 500 are capped: "750" gives 500.
            return minOf(_customFeeText.value.toLongOrNull() ?: 0, 500L)
        }
        // Until the tiers are loaded, a 5 sat/vB default applies.
        val tiers = _feeTiers.value ?: return 5
        return when (_feeTier.value) {
            FeeTier.PRIORITY -> tiers.prioritySatVb
            FeeTier.NORMAL -> tiers.normalSatVb
            FeeTier.RELAXED -> tiers.relaxedSatVb
            // Never reached, since CUSTOM returned earlier. The branch keeps the when exhaustive.
            FeeTier.CUSTOM -> 0
        }
    }

    /** True when all three speeds carry the same rate, so the choice makes no
     *  difference. Unloaded tiers do not count as flat. */
    fun tiersAreFlat(): Boolean {
        // Unloaded tiers give false, so a speed picker is not collapsed before real rates arrive.
        val t = _feeTiers.value ?: return false
        return t.relaxedSatVb == t.normalSatVb && t.normalSatVb == t.prioritySatVb
    }

    /** True while Confirm could actually commit — the screen's affordance. */
    fun canConfirm(): Boolean = _phase.value == ConfirmPhase.Reviewing && confirmRefusal() == null

    /** Why Confirm is blocked right now, as a short line under the button
     *  (null = nothing to say). A missing amount or fee gets a neutral prompt
     *  instead of the full refusal sentence; other onchain refusals are shown
     *  as they are. */
    fun confirmBlockedHint(): String? {
        if (_phase.value != ConfirmPhase.Reviewing) return null
        val refusal = confirmRefusal() ?: return null
        // The two missing-input refusals return their short prompts for any plan.
        val promptOnly = when (refusal) {
            AMOUNT_MISSING_SENTENCE -> return AMOUNT_NEEDED_HINT
            FEE_MISSING_SENTENCE -> return FEE_NEEDED_HINT
            else -> true
        }
        // Other refusals are shown only for onchain plans. Invoice refusals give null here.
        return if (plan is SendPlan.Onchain && promptOnly) refusal else null
    }

    /** Why Confirm would be refused right now, as the sentence that is shown
     *  (null = committable). */
    fun confirmRefusal(): String? = when (plan) {
        is SendPlan.Invoice -> {
            val d = _decoded.value
            when {
                // A decode error takes precedence over the not-ready sentence, so a bad invoice
                // names its own problem.
                d == null -> _decodeError.value ?: INVOICE_NOT_READY_SENTENCE
                d.expired -> INVOICE_EXPIRED_SENTENCE
                d.amountMsat == null -> INVOICE_AMOUNTLESS_SENTENCE
                else -> null
            }
        }
        is SendPlan.Offer -> {
            if (enteredSats() == null) AMOUNT_MISSING_SENTENCE else null
        }
        is SendPlan.Onchain -> when {
            enteredSats() == null -> AMOUNT_MISSING_SENTENCE
            feeRateSatVb() <= 0 -> FEE_MISSING_SENTENCE
            else -> onchainOverBalanceRefusal()
        }
    }

    /** The over-balance sentence when the entered amount exceeds the known
     *  available sats; null when either is unknown. */
    private fun onchainOverBalanceRefusal(): String? {
        val sats = enteredSats() ?: return null
        val available = _availableSats.value ?: return null
        return if (sats > available) onchainOverBalanceSentence(available, locale) else null
    }

    /** The field prompt: an offer's message reaches the payee, other notes
     *  stay local. */
    fun notePrompt(): String = when (plan) {
        is SendPlan.Offer -> NOTE_PROMPT_TRAVELS
        is SendPlan.Invoice, is SendPlan.Onchain -> NOTE_PROMPT_LOCAL
    }

    /** Loads what the sheet shows: the decoded invoice, fee tiers and the
     *  available balance. Only a decode failure is shown (decodeError). */
    fun start() {
        // Not guarded against concurrent calls. A second sequential call does nothing, so the
        // loads run at most once.
        if (started) return
        started = true
        scope.launch(io) {
            when (val p = plan) {
                is SendPlan.Invoice -> {
                    try {
                        val d = engine.decodeBolt11(p.invoice)
                        // StateFlow values are written on main, like every other value the screen
                        // observes.
                        withContext(main) { _decoded.value = d }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        withContext(main) { _decodeError.value = e.humanMessage }
                    }
                    // Runs even after a failed decode, so the available balance can still appear.
                    loadLightningAvailable()
                }
                is SendPlan.Offer -> loadLightningAvailable()
                is SendPlan.Onchain -> {
                    // The fee and balance loads fail independently. A fee-tier failure does not
                    // skip the balance read.
                    try {
                        val tiers = engine.feeTiers()
                        withContext(main) { _feeTiers.value = tiers }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // Tiers stay unset; feeRateSatVb falls back to its default.
                    }
                    // An unreadable balance leaves availableSats null, which
                    // skips the over-balance check.
                    try {
                        val b = engine.balances()
                        withContext(main) { publishAvailableSats(this@ConfirmModel, b) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    private suspend fun loadLightningAvailable() {
        try {
            // Only usable channels count. Millisats are truncated to whole sats: 1_500_999 msat
            // gives 1_500 sats.
            val sats = engine.channels().filter { it.usable }.sumOf { it.outboundMsat } / 1_000
            withContext(main) { _availableSats.value = sats }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** The screen's entry point (fire-and-forget into the given scope). */
    fun confirm() {
        // Returns at once. The outcome arrives through phase, not as a return value.
        scope.launch { confirmNow() }
    }

    /** The send path: one send at a time -> refusal check -> approval ->
     *  engine gate -> the plan's send, then the outcome mapping on failure. */
    internal suspend fun confirmNow() {
        // A second call while a send runs returns here without touching the phase. That caller
        // never entered the try, so it does not clear inFlight; the send that holds the flag
        // clears it in the finally.
        if (!inFlight.compareAndSet(false, true)) return
        // Reset on every attempt, so a retry after tryAgain does not inherit the previous send's
        // commit state or txid.
        committed = false
        committedTxid = null
        try {
            try {
                // Only Reviewing may start a send. A tap during Sending or on a terminal phase
                // does nothing.
                if (_phase.value != ConfirmPhase.Reviewing) return
                // Re-evaluated at tap time because the inputs may have changed since canConfirm
                // was last read.
                confirmRefusal()?.let {
                    setPhase(ConfirmPhase.Failed(it))
                    return
                }
                // Approval comes before Sending, so a refusal leaves the engine untouched.
                when (val auth = askBeforeSend()) {
                    is SpendAuth.Allowed -> setPhase(ConfirmPhase.Sending)
                    is SpendAuth.Refused -> {
                        setPhase(ConfirmPhase.Failed(spendRefusalSentence(AUTH_REFUSED_SENTENCE, auth.detail)))
                        return
                    }
                }
                // Waits for a ready wallet; a gate failure is shown in the
                // engine's own words.
                val wallet = try {
                    EngineGates.readyWallet(engineState, gateTimeoutSeconds) { engine }
                } catch (e: Exception) {
                    setPhase(ConfirmPhase.Failed(e.humanMessage))
                    return
                }
                when (val p = plan) {
                    is SendPlan.Invoice -> sendInvoice(wallet, p)
                    is SendPlan.Offer -> sendOffer(wallet, p)
                    is SendPlan.Onchain -> sendOnchain(wallet, p)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Read before mapping. A throw after sendOnchain stored a txid still maps to
                // Unverified(txid) rather than a bare failure.
                val txid = committedTxid
                val phase = when {
                    // Nothing was sent: the engine's sentence is shown.
                    !committed -> ConfirmPhase.Failed(e.humanMessage)
                    // A terminal phase already landed: keep it.
                    _phase.value != ConfirmPhase.Sending -> _phase.value
                    // A txid means the transaction was sent.
                    txid != null -> ConfirmPhase.Unverified(txid)
                    // Committed without a txid: the outcome is unknown.
                    else -> ConfirmPhase.StillPending
                }
                setPhase(phase)
            }
        } finally {
            inFlight.set(false)
        }
    }

    /** Pays the invoice, files who it paid and the local note, then watches
     *  for the outcome under the returned payment key. */
    private suspend fun sendInvoice(wallet: WalletEngine, p: SendPlan.Invoice) {
        // committed is set only after the engine returns a key. A throw from sendInvoiceKey itself maps
        // to Failed with the engine's words.
        val key = withContext(io) { sendInvoiceKey(wallet, p) }
        committed = true
        fileCounterparty(key, p.invoice)
        fileLocalNote(key)
        awaitOutcome(key)
    }

    private suspend fun sendOffer(wallet: WalletEngine, p: SendPlan.Offer) {
        // The amount is read again after the approval suspended, so an edit made in the meantime
        // is what gets sent. A cleared field is refused here.
        val sats = enteredSats()
        if (sats == null) {
            setPhase(ConfirmPhase.Failed(AMOUNT_MISSING_SENTENCE))
            return
        }
        // The note travels with the offer payment, so the payee sees it.
        val payerNote = sanitizedNote(_noteText.value)
        val key = withContext(io) { sendOfferKey(wallet, p, sats, payerNote) }
        committed = true
        fileCounterparty(key, p.offer)
        awaitOutcome(key)
    }

    private suspend fun sendOnchain(wallet: WalletEngine, p: SendPlan.Onchain) {
        val sats = enteredSats()
        if (sats == null) {
            setPhase(ConfirmPhase.Failed(AMOUNT_MISSING_SENTENCE))
            return
        }
        val rate = feeRateSatVb()
        if (rate <= 0) {
            setPhase(ConfirmPhase.Failed(FEE_MISSING_SENTENCE))
            return
        }
        // Checked again after approval, so an over-balance send is refused
        // before the engine is asked to send.
        val refusal = onchainOverBalanceRefusal()
        if (refusal != null) {
            setPhase(ConfirmPhase.Failed(refusal))
            return
        }
        // Engine work runs off the main dispatcher.
        val txid = withContext(io) { wallet.sendOnchain(p.address, sats, rate) }
        committed = true
        // Stored before waiting for the acknowledgement, so a throw from sendOnchainHeard lands on
        // Unverified(txid) in confirmNow.
        committedTxid = txid
        fileCounterparty(txid, p.address)
        fileLocalNote(txid)
        // An acknowledged broadcast is shown as sent; otherwise the txid is
        // shown as unverified.
        val heard = withContext(io) { sendOnchainHeard(wallet, txid) }
        // A broadcast with no acknowledgement is still committed. It is shown as Unverified and
        // the sheet stays open.
        if (!heard) {
            setPhase(ConfirmPhase.Unverified(txid))
            return
        }
        setPhase(ConfirmPhase.Broadcast(txid))
        autoReturn()
    }

    /** A non-empty post-sanitizer note is remembered locally under the engine
     *  key; an empty one saves nothing. A store failure never affects the
     *  send that already moved. */
    private fun fileLocalNote(key: String) {
        val note = sanitizedNote(_noteText.value)
        if (note.isEmpty()) return
        try {
            rememberLocalNote(key, note)
        } catch (_: Exception) {
        }
    }

    /** Remembers who a send paid, after the engine reported a key. A store
     *  failure is ignored. */
    private fun fileCounterparty(key: String, destination: String) {
        try {
            rememberCounterparty(key, destination)
        } catch (_: Exception) {
        }
    }

    /** Polls the payment history for [key]. Succeeded -> Succeeded and auto
     *  return; Failed -> [failureReasonFor]'s reason or the fallback sentence;
     *  anything else after the deadline -> StillPending. */
    private suspend fun awaitOutcome(key: String) {
        val outcome = withContext(io) {
            var attempt = 0
            var last: PaymentStatus? = null
            // 30 seconds × 4 gives 120 polls, each 250 ms apart, so about 30 seconds plus the time
            // each history query takes.
            while (attempt < outcomeTimeoutSeconds * 4) {
                // A failed history query counts as "no status yet" and polling continues. If the
                // last poll fails, the outcome is null, which maps to StillPending.
                last = try {
                    // Only outgoing entries count, so an inbound record with the same key is
                    // ignored.
                    engine.paymentHistory().firstOrNull { !it.inbound && it.key == key }?.status
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                // Stops at the first terminal status. Any other status keeps polling until the
                // attempt budget runs out.
                if (last == PaymentStatus.Succeeded || last == PaymentStatus.Failed) break
                delay(OUTCOME_POLL_MILLIS)
                attempt++
            }
            last
        }
        when (outcome) {
            PaymentStatus.Succeeded -> {
                setPhase(ConfirmPhase.Succeeded)
                autoReturn()
            }
            PaymentStatus.Failed -> {
                // The engine's reason, or the plain fallback sentence.
                val reason = try {
                    // Asked only for Failed. A throw from it falls back to the plain sentence, the
                    // same as a null reason.
                    failureReasonFor(key)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                setPhase(ConfirmPhase.Failed(reason ?: FAILED_FALLBACK_SENTENCE))
            }
            else -> setPhase(ConfirmPhase.StillPending)
        }
    }

    /** After AUTO_RETURN_MILLIS, calls onFinished on main. Only Succeeded and
     *  Broadcast lead here; StillPending and Unverified stay on screen. */
    private suspend fun autoReturn() {
        // The delay lets the Succeeded or Broadcast phase stay visible before the sheet leaves.
        delay(AUTO_RETURN_MILLIS)
        withContext(main) { onFinished() }
    }

    /** Every phase the sheet paints is set here, on main. */
    private suspend fun setPhase(p: ConfirmPhase) {
        // Every phase write goes through main, so observers never see a write from io.
        withContext(main) { _phase.value = p }
    }

    companion object {
        const val AMOUNT_MISSING_SENTENCE = "no amount entered — nothing was sent; type how many sats to send"
        const val FEE_MISSING_SENTENCE = "no network fee set — nothing was sent; pick a speed or type a custom rate"
        // Short prompt forms of the two missing-input cases above, for the
        // under-button hint ([confirmBlockedHint]) only.
        const val AMOUNT_NEEDED_HINT = "type how many sats to send"
        const val FEE_NEEDED_HINT = "pick a speed or type a custom rate"
        const val AUTH_REFUSED_SENTENCE = "couldn't verify it's you — nothing was sent"
        const val INVOICE_NOT_READY_SENTENCE = "the invoice hasn't been read yet — nothing was sent; give it a second and try again"
        const val INVOICE_EXPIRED_SENTENCE = "this invoice has expired — nothing was sent; ask them for a fresh one"
        const val INVOICE_AMOUNTLESS_SENTENCE = "this invoice names no amount — nothing was sent; coinmoss can't fill one in yet. Ask them for an invoice with the amount on it."
        const val NOTE_PROMPT_TRAVELS = "message — they'll see it (optional)"
        const val NOTE_PROMPT_LOCAL = "note — only you see it (optional)"
        const val FAILED_FALLBACK_SENTENCE = "the payment couldn't be completed — your funds are safe"
        // How long awaitOutcome polls before calling a payment still pending.
        const val OUTCOME_TIMEOUT_SECONDS = 30
        const val AUTO_RETURN_MILLIS = 1_200L
        const val OUTCOME_POLL_MILLIS = 250L

        const val UNVERIFIED_SENTENCE = "The transaction left this wallet but the network hasn't acknowledged it yet. Check activity shortly."
        const val STILL_PENDING_OFFER_SENTENCE = "This payment hasn't settled yet — it may still complete. Check activity in a moment before trying anything else."
        const val STILL_PENDING_SENTENCE =
            "The network is slow right now — this payment will settle or fail safely; check activity in a moment."
        const val FUNDS_SAFE_SENTENCE = "Your funds are safe — nothing left your wallet."

        /** The refusal for an onchain amount above what the wallet holds. */
        fun onchainOverBalanceSentence(availableSats: Long, locale: Locale = Locale.getDefault()): String =
            "that's more than this wallet holds on-chain — " +
                satsFormatted(availableSats, locale) +
                " sats are available. Your lightning balance can't pay a bitcoin address; a built-in swap is on the roadmap."
    }
}
