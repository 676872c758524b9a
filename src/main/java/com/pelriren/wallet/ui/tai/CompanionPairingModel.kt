package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.withCarriedCause
import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.platformDetailForGlass
import com.pelriren.wallet.ui.tai.worker.WorkerWire

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Devices pairing model: what the pairing screen shows and the dialogue around it.
 *   - [TaiPairPayload.judge] says whether the pasted line is pair-able; a refusing
 *     parse means nothing is sent;
 *   - [linkStore] holds the phone's half of the bond and is the single unpair path.
 *
 * The wire is [wire]: the v2 handshake→verdict loop ([AwaitingConfirmation]
 * lands a pending pair, [confirm] finishes it). [pending]/[confirming] are that
 * loop's face — the code-compare card, and [confirm] latches against the
 * double-tap that would issue two verdicts.
 *
 * Every outcome that didn't pair says so plainly, and [finalize] refuses any
 * bond that isn't a v2 bond.
 */
class CompanionPairingModel(
    private val client: TaiCompanionClient,
    private val scope: CoroutineScope,
    private val linkStore: TaiCompanionLinkStore,
    /** Shown to the companion so it can name this phone. */
    private val deviceName: String = "Android phone",
    /**
     * The pairing wire. When [client] is also a [TaiPairingWire] it's used
     * directly; otherwise it is wrapped in a [NoConfirmPairingWire].
     */
    private val wire: TaiPairingWire = (client as? TaiPairingWire) ?: NoConfirmPairingWire(client),
    /**
     * The lock checked before the handshake runs. Null skips it. A
     * [DeviceAuth.Verdict.NoLock] lets pairing go on with its reason shown;
     * a refusal stops it with [AUTH_DENIED_TEXT].
     */
    private val deviceAuth: DeviceAuth? = null,
    /**
     * Fired when a pairing lands ([finalize]'s success); loss paths never fire it.
     */
    private val successHaptic: TaiSuccessHaptic = TaiSuccessHaptic.NONE,
    /**
     * Supplies conversation ids for bonds whose wire doesn't carry one; an id
     * the bond already carries wins.
     */
    private val conversationIdForBond: () -> String = { UUID.randomUUID().toString() },
    /** Fires at the end of [unpair], the phone-side forget. */
    private val onUnpaired: () -> Unit = {},
    /** Poll cadence for a parked verdict noticing the companion's own confirmation. */
    private val companionPollMillis: Long = DEFAULT_COMPANION_POLL_MILLIS,
    /**
     * Resolves the NodeId this wallet receives earnings at, or null when there is
     * none yet. When this seam is given, a null or non-NodeId answer refuses the
     * pair with [NO_PAYOUT_NODE_TEXT] and nothing is sent.
     */
    private val payoutNodeId: (suspend () -> String?)? = null,
) {
    private val _pasted = MutableStateFlow("")
    val pasted: StateFlow<String> = _pasted.asStateFlow()

    /** A pair attempt is in flight. */
    private val _pairing = MutableStateFlow(false)
    val pairing: StateFlow<Boolean> = _pairing.asStateFlow()

    /** Why the last attempt refused, if it did. Null when clear. */
    private val _errorText = MutableStateFlow<String?>(null)
    val errorText: StateFlow<String?> = _errorText.asStateFlow()

    /** The stored bond, if there is one. */
    val link: StateFlow<TaiCompanionLink?> = linkStore.link

    /** The stale-bond notice the store holds, if any. */
    val staleBond: StateFlow<TaiStaleBond?> = linkStore.staleBond

    /** The bond refusal record the store holds, if any. */
    val bondRefusal: StateFlow<TaiBondRefusal?> = linkStore.refusal

    /** A handshake landed and awaits the code-match confirmation. */
    private val _pending = MutableStateFlow<TaiPendingPairing?>(null)
    val pending: StateFlow<TaiPendingPairing?> = _pending.asStateFlow()

    private val _confirming = MutableStateFlow(false)
    val confirming: StateFlow<Boolean> = _confirming.asStateFlow()

    /** This phone approved; parked until the Mac approves as well. */
    private val _waitingCompanion = MutableStateFlow(false)
    val waitingCompanion: StateFlow<Boolean> = _waitingCompanion.asStateFlow()

    /** Set on a v2 [finalize]. */
    private val _justPaired = MutableStateFlow(false)
    val justPaired: StateFlow<Boolean> = _justPaired.asStateFlow()

    /** A calm progress line while pairing is in flight. */
    private val _progressText = MutableStateFlow<String?>(null)
    val progressText: StateFlow<String?> = _progressText.asStateFlow()

    /** What the last forget actually did. */
    private val _forgetNote = MutableStateFlow<String?>(null)
    val forgetNote: StateFlow<String?> = _forgetNote.asStateFlow()

    // This is set by every unpair. The field holds only the latest burn.
    private var sessionBurn: Deferred<Boolean>? = null
    private var confirmClock: Job? = null
    private var companionPoll: Job? = null

    /**
     * Bumped by every [unpair]. A pair/verdict coroutine landing after an
     * unpair has captured a stale generation and must change nothing.
     */
    private var generation = 0

    fun holdsNoBondRecord(): Boolean = linkStore.holdsNoBondRecord()

    fun setPasted(text: String) {
        // Setting the same text again keeps the shown refusal.
        if (text != _pasted.value) _errorText.value = null
        _pasted.value = text
    }

    /**
     * Leave the Devices screen: wipe the pasted line and any error.
     */
    fun leaveScreen() {
        // The pending confirmation and the in-flight flag are left as they are.
        _pasted.value = ""
        _errorText.value = null
    }

    /**
     * Pair with the pasted payload. Returns false without probing when the line
     * doesn't parse, an attempt is already in flight, or a v2 confirmation is
     * already pending — with the reason in [errorText] where there is one.
     */
    fun pair(): Boolean {
        val payload = takePayload() ?: return false
        _progressText.value = PROGRESS_PAIRING_TEXT
        // Capture the generation now so a late landing after an unpair changes nothing.
        val bondGeneration = generation
        scope.launch { gateThenHandshake(payload, bondGeneration) }
        return true
    }

    /**
     * The suspend sibling of [pair]: gate, handshake and landing run inside the call.
     */
    suspend fun pairAndAwait(): Boolean {
        // The Boolean only says an attempt started. A refusal at the payout, lock or handshake
        // stage still returns true, and the reason is left in errorText.
        val payload = takePayload() ?: return false
        _progressText.value = PROGRESS_PAIRING_TEXT
        val bondGeneration = generation
        gateThenHandshake(payload, bondGeneration)
        return true
    }

    /**
     * Pair with [payload], completed with the companion's minted bootstrap [mint]
     * when its endpoint equals the payload's; a mismatched mint is dropped.
     */
    suspend fun pairMintedAndAwait(payload: String, mint: TaiMintedBootstrap?): Boolean {
        // The explicit payload is judged instead of the pasted line, and pasted is left unchanged.
        val payload1 = takePayload(payload, mint) ?: return false
        _progressText.value = PROGRESS_PAIRING_TEXT
        val bondGeneration = generation
        gateThenHandshake(payload1, bondGeneration)
        return true
    }

    /**
     * A freshly scanned companion payload: the scanned string replaces the
     * pasted line and pairing starts at once if it judges as a payload. A
     * non-payload scan leaves a refusal in [errorText] and pairs nothing.
     */
    fun scanned(code: String): Boolean {
        // The scan replaces pasted even when an attempt is busy. In that case nothing starts and
        // the previous error stays.
        _pasted.value = code
        val payload = takePayload() ?: return false
        _progressText.value = PROGRESS_SCANNED_TEXT
        val bondGeneration = generation
        scope.launch { gateThenHandshake(payload, bondGeneration) }
        return true
    }

    /** The suspend sibling of [scanned]: gate, handshake and landing run inside the call. */
    suspend fun scannedAndAwait(code: String): Boolean {
        _pasted.value = code
        val payload = takePayload() ?: return false
        _progressText.value = PROGRESS_SCANNED_TEXT
        val bondGeneration = generation
        gateThenHandshake(payload, bondGeneration)
        return true
    }

    /**
     * The synchronous half shared by the pair entry points: judge [text], latch
     * the in-flight flag and return the parsed payload — or null with the
     * refusal left in [_errorText] and nothing sent. [mint] completes the payload
     * only when its endpoint equals the payload's.
     */
    private fun takePayload(
        text: String = _pasted.value,
        mint: TaiMintedBootstrap? = null,
    ): TaiPairPayload? {
        // This returns before touching errorText, so a refusal for being busy keeps the previous
        // message. A non-null pending blocks a new pair until it is confirmed, cancelled or
        // expired.
        if (_pairing.value || _pending.value != null) return null
        _errorText.value = null
        _forgetNote.value = null
        // The Ok branch always returns from the function, so this assignment happens only for the
        // refusing verdicts.
        _errorText.value = when (val verdict = TaiPairPayload.judge(text)) {
            is TaiPairPayloadVerdict.Ok -> {
                // Complete the payload with the minted bootstrap iff its endpoint equals this payload's.
                val payload = if (mint != null && mint.endpoint == verdict.payload.endpoint) {
                    verdict.payload.copy(mint = mint)
                } else {
                    verdict.payload
                }
                // An endpoint no pairing URL can be built for is refused here,
                // before the flow latches and before any byte leaves the phone.
                val dialProbe = TaiEndpointLaw.pairingUrl(payload, "/v2/handshake")
                if (dialProbe == null) {
                    // verdict.payload.endpoint equals payload.endpoint, because the mint replaces
                    // only the bootstrap, and only on an equal endpoint.
                    _errorText.value = TaiEndpointLaw.refusalFor(verdict.payload.endpoint)
                    return null
                }
                // The latch is raised synchronously, before any coroutine starts. A second call in
                // the meantime is refused at the busy check above.
                _pairing.value = true
                return payload
            }
            TaiPairPayloadVerdict.NotAPayload -> NOT_A_PAYLOAD_TEXT
            TaiPairPayloadVerdict.OlderCompanion ->
                "that pairing code is from an older pelriren-companion — update pelriren-companion on the Mac and offer again."
            TaiPairPayloadVerdict.NewerCompanion ->
                "that pairing code is from a newer pelriren-companion than this app understands — update pelriren on this phone, then offer again."
            TaiPairPayloadVerdict.BadSecret ->
                "that pairing code doesn't carry a usable secret — run `pelriren-companion --offer-pairing` on the Mac for a fresh one."
            TaiPairPayloadVerdict.BadCompanionId ->
                "that pairing code doesn't name a companion the way pelriren-companion does — run `pelriren-companion --offer-pairing` on the Mac for a fresh one."
        }
        return null
    }

    /**
     * Resolve the payout node, run the device lock gate, then the handshake.
     * Any refusal along the way leaves its reason in [errorText] and sends nothing
     * further.
     */
    private suspend fun gateThenHandshake(
        payload: TaiPairPayload,
        bondGeneration: Int,
    ) {
        try {
            // Ask the running node where to send the earnings. A non-NodeId
            // refuses exactly like an absent one — the companion never gets asked.
            val payoutNode = if (payoutNodeId == null) {
                null
            } else {
                // The answer is trimmed and lowercased before the NodeId check, so surrounding
                // whitespace or upper case alone doesn't refuse it.
                payoutNodeId.invoke()?.trim()?.lowercase()?.takeIf(WorkerWire::looksLikeNodeId)
                    ?: run {
                        if (bondGeneration == generation) {
                            _errorText.value = NO_PAYOUT_NODE_TEXT
                            _progressText.value = null
                        }
                        // This return still runs the finally below, which releases the pairing
                        // latch for the live generation.
                        return
                    }
            }
            val lock = deviceAuth
            if (lock != null) {
                when (val verdict = lock.verify(AUTH_REASON_PAIR)) {
                    is DeviceAuth.Verdict.Verified -> Unit
                    // No lock on this phone — show why and proceed.
                    is DeviceAuth.Verdict.NoLock ->
                        if (bondGeneration == generation) {
                            // The no-lock reason replaces the pairing progress line while the
                            // handshake runs.
                            _progressText.value = verdict.why
                        }
                    // Pairing refused: name why the lock refused and stop; nothing sent.
                    is DeviceAuth.Verdict.Refused -> {
                        if (bondGeneration == generation) {
                            val detail = verdict.platformDetailForGlass()
                            _errorText.value =
                                AUTH_DENIED_TEXT + if (detail == null) "" else "\n$detail"
                            _progressText.value = null
                        }
                        return
                    }
                }
            }
            val handshake = wire.handshake(payload, deviceName, payoutNode)
            // An unpair while the handshake ran leaves a stale generation: wipe a
            // landed-but-unfinished exchange's session and land nothing.
            if (bondGeneration != generation) {
                (handshake as? AwaitingConfirmation)?.pending?.exchange?.session?.wipe()
                return
            }
            // landed is not suspending, so nothing can run between the generation check and the
            // landing.
            landed(handshake)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (bondGeneration != generation) return
            // These are the same words as PAIRING_STUMBLED_TEXT, with the failure's cause carried
            // along.
            _errorText.value = withCarriedCause(
                "pairing stopped before it finished — nothing was paired and your one-time code is still good. Try again; if this keeps happening, close and reopen pelriren.",
                failure,
            )
        } finally {
            // Only the live generation may release the busy state.
            if (bondGeneration == generation) {
                // The latch is released even on success. From here the non-null pending is what
                // keeps a new pair out.
                _pairing.value = false
                _progressText.value = null
            }
        }
    }

    /**
     * The handshake's outcome. [AwaitingConfirmation] opens the code-match
     * dialog and starts the confirm clock. [TaiPairOutcome.Paired] skipped the
     * code match and is refused.
     */
    private fun landed(result: TaiPairOutcome) {
        when (result) {
            is TaiPairOutcome.Paired -> _errorText.value =
                "this companion pairs without the code match, and this app won't — nothing was paired. Update the companion, run `pelriren-companion --offer-pairing`, and pair again."
            is AwaitingConfirmation -> {
                // The pasted line is consumed. A later pair needs a fresh line.
                _pasted.value = ""
                _pending.value = result.pending
                // Track the confirmation window from the moment the handshake lands.
                startConfirmClock(result.pending)
            }
            is TaiPairOutcome.Refused -> _errorText.value = result.why
        }
    }

    /**
     * Confirm the pending pair — "the codes matched; pair". Latches [confirming]
     * so a double-tap issues one verdict.
     */
    fun confirm(): Boolean {
        val taken = takeVerdictLatch() ?: return false
        // A verdict landing after an unpair is dropped by [confirmVerdict].
        val bondGeneration = generation
        scope.launch { confirmVerdict(taken, bondGeneration) }
        return true
    }

    /**
     * The suspend sibling of [confirm]. Same double-tap latch and outcome handling;
     * completes when the verdict has been handled.
     */
    suspend fun confirmAndAwait(): Boolean {
        val taken = takeVerdictLatch() ?: return false
        val bondGeneration = generation
        confirmVerdict(taken, bondGeneration)
        return true
    }

    /**
     * The synchronous double-tap latch: return the captured pending and raise
     * [confirming], or null (nothing pending, already confirming, or waiting on
     * the companion).
     */
    private fun takeVerdictLatch(): TaiPendingPairing? {
        // waitingCompanion blocks a second confirm, since the poll is already re-asking this
        // verdict.
        if (_confirming.value || _waitingCompanion.value) return null
        val taken = _pending.value ?: return null
        _confirming.value = true
        return taken
    }

    private suspend fun confirmVerdict(
        taken: TaiPendingPairing,
        bondGeneration: Int,
    ) {
        // java.util.concurrent.CancellationException is itself an Exception, so its catch must
        // stay ahead of the Exception catch, or cancellation would turn into an UNREACHABLE
        // refusal.
        val outcome = try {
            wire.verdict(taken, confirm = true)
        } catch (cancelled: CancellationException) {
            // Only the live generation may clear [confirming].
            if (bondGeneration == generation) _confirming.value = false
            throw cancelled
        } catch (_: Exception) {
            // An unreachable refusal is not SILENT, so handleVerdict ends the pending and wipes
            // its session.
            TaiVerdictOutcome.Refused(
                why =
                    "couldn't reach the companion to finish pairing — same network, still running? The code expires there on its own; offer again if this keeps happening.",
                kind = TaiConfirmOutcome.Kind.UNREACHABLE,
            )
        } catch (failure: Throwable) {
            // A non-Exception [Throwable] escaping the verdict must not strand the
            // confirm button latched.
            if (bondGeneration == generation) _confirming.value = false
            // The latch is cleared before an Error or other non-Exception propagates, and only for
            // the live generation.
            throw failure
        }
        // A verdict that lands after an unpair must touch nothing.
        if (bondGeneration != generation) return
        // confirming is cleared even when the pending was replaced, so the buttons never stay
        // latched.
        _confirming.value = false
        // The pending may have been replaced or dropped while the verdict flew.
        if (_pending.value !== taken) return
        handleVerdict(outcome, taken)
        // A window that closed while the verdict flew applies now if the pending survived.
        if (_pending.value === taken && confirmClock?.isCompleted == true) confirmWindowExpired()
    }

    private fun handleVerdict(outcome: TaiVerdictOutcome, taken: TaiPendingPairing) {
        when (outcome) {
            is TaiVerdictOutcome.Paired -> {
                endPending(taken)
                finalize(outcome.link)
            }
            TaiVerdictOutcome.WaitingCompanion -> {
                // The pending is kept, so the confirm clock keeps running and cancelConfirmation
                // still works while parked.
                _waitingCompanion.value = true
                _progressText.value =
                    "confirmed on this phone — now approve on the Mac: check the same code is showing there, then approve. The pairing is written only when both sides confirm."
                startCompanionPoll(taken)
            }
            TaiVerdictOutcome.Cancelled -> {
                endPending(taken)
                _errorText.value =
                    "pairing cancelled — nothing was paired. If the codes didn't match, something else answered: check the Mac. Offer again when ready."
            }
            is TaiVerdictOutcome.Refused -> if (outcome.kind == TaiConfirmOutcome.Kind.SILENT) {
                // A silent refusal keeps the pending; the wire's own words are shown.
                _errorText.value = outcome.why
            } else {
                // Any other refusal drops the pending and wipes its session.
                endPending(taken)
                // SILENT appears only so the when is exhaustive; the outer if has already taken
                // it.
                _errorText.value = when (outcome.kind) {
                    TaiConfirmOutcome.Kind.DAEMON_SAID_NO -> outcome.why
                    TaiConfirmOutcome.Kind.PHONE_BUG ->
                        "this phone sent its confirmation without identifying itself — that's a bug in the app, not on your Mac, and nothing was paired. Update the app, then run `pelriren-companion --offer-pairing` for a fresh code."
                    TaiConfirmOutcome.Kind.NO_SUCH_DOOR ->
                        "the companion asked for a code match but has no door to confirm it at — nothing was paired. Update the companion on the Mac, then run `pelriren-companion --offer-pairing` for a fresh code."
                    TaiConfirmOutcome.Kind.UNREACHABLE ->
                        "couldn't reach the companion to finish pairing — same network, still running? The code expires there on its own; offer again if this keeps happening."
                    TaiConfirmOutcome.Kind.OUTSIDE_CONTRACT ->
                        "the companion replied outside the pairing contract"
                    TaiConfirmOutcome.Kind.SILENT -> outcome.why
                }
            }
        }
    }

    /**
     * While this phone waits on the companion's approval, re-ask the verdict
     * every [companionPollMillis] until a final outcome (paired or cancelled)
     * lands through [handleVerdict]. One poller, generation-guarded.
     */
    private fun startCompanionPoll(taken: TaiPendingPairing) {
        // Only one poller exists at a time; a new parked verdict replaces the old one.
        companionPoll?.cancel()
        // Nothing in this poll may outlive an unpair.
        val bondGeneration = generation
        companionPoll = scope.launch {
            while (isActive) {
                // The delay comes before the first ask. With the 2_000 ms default, the first
                // re-ask goes out 2 s after WaitingCompanion lands.
                delay(companionPollMillis)
                // This is checked both before the ask and again after it, because either an unpair
                // or a replaced pending can happen while the delay or the verdict is suspended.
                if (bondGeneration != generation || _pending.value !== taken) return@launch
                val outcome = try {
                    wire.verdict(taken, confirm = true)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // A transient failure between polls is not news — the next tick re-asks.
                    continue
                }
                // The game may have been superseded while the verdict was out.
                if (bondGeneration != generation || _pending.value !== taken) return@launch
                when (outcome) {
                    TaiVerdictOutcome.WaitingCompanion,
                    is TaiVerdictOutcome.Refused,
                    -> continue
                    // A final verdict: the shared landing finishes the game.
                    is TaiVerdictOutcome.Paired,
                    TaiVerdictOutcome.Cancelled,
                    -> {
                        // handleVerdict ends the pending, which cancels this very job through
                        // discardPending. The return leaves the loop at once anyway.
                        handleVerdict(outcome, taken)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Cancel the live confirmation — nothing paired. Refuses (returns false)
     * while a verdict is in flight ([confirming]) or when nothing is pending.
     */
    fun cancelConfirmation(): Boolean {
        // This is allowed while parked on the companion, because confirming is false then. The
        // cancel verdict goes out with confirm = false.
        if (_confirming.value) return false
        val taken = _pending.value ?: return false
        // Drop the pending at once; the cancel verdict is sent best-effort behind it.
        discardPending()
        _errorText.value =
            "pairing cancelled — nothing was paired. If the codes didn't match, something else answered: check the Mac. Offer again when ready."
        scope.launch {
            try {
                wire.verdict(taken, confirm = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Best-effort: a failed cancel is silent; nothing was paired either way.
            } finally {
                // The exchange ends with this verdict in every outcome — wipe its session now.
                taken.exchange.session.wipe()
            }
        }
        return true
    }

    /**
     * The confirmation window closed: drop the pending and say so. No-op when
     * nothing is pending or a verdict is in flight.
     */
    fun confirmWindowExpired() {
        val taken = _pending.value ?: return
        // While a verdict is in flight, its outcome lands first; confirmVerdict re-applies the expiry after.
        if (_confirming.value) return
        endPending(taken)
        _errorText.value =
            "the confirmation window closed, so your Mac discarded the code for safety. Start a fresh offer on the Mac (`pelriren-companion --offer-pairing`) and pair again."
    }

    /**
     * Start the clock for a freshly landed confirmation, replacing any running one.
     */
    private fun startConfirmClock(taken: TaiPendingPairing) {
        confirmClock?.cancel()
        confirmClock = scope.launch {
            // The companion's confirm window counts from the handshake's landing and keeps running
            // while parked on the companion.
            delay(taken.windowSecs * 1_000)
            // A clock for a replaced pending does nothing. confirmWindowExpired also skips while a
            // verdict is in flight, so that verdict lands first and the expiry follows it.
            if (_pending.value === taken) confirmWindowExpired()
        }
    }

    /**
     * Discard the pending state and wipe the exchange's session.
     */
    private fun endPending(taken: TaiPendingPairing) {
        discardPending()
        taken.exchange.session.wipe()
    }

    /**
     * Cancel the confirm clock and the companion poll, and clear the
     * pending/waiting/progress state.
     */
    private fun discardPending() {
        confirmClock?.cancel()
        confirmClock = null
        companionPoll?.cancel()
        companionPoll = null
        _pending.value = null
        _waitingCompanion.value = false
        _progressText.value = null
    }

    private fun finalize(bond: TaiCompanionLink) {
        // Only a v2 bond is stored; anything else is refused and nothing pairs.
        if (!bond.isWireV2) {
            _errorText.value =
                "this companion pairs without the code match, and this app won't — nothing was paired. Update the companion, run `pelriren-companion --offer-pairing`, and pair again."
            return
        }
        // The supplier is called only when the bond carries no id. The default supplier gives a
        // fresh random UUID on each call.
        linkStore.save(bond.copy(conversationId = bond.conversationId ?: conversationIdForBond()))
        _pasted.value = ""
        _errorText.value = null
        _forgetNote.value = null
        _justPaired.value = true
        // This fires only after the bond is saved, never on the non-v2 refusal above.
        successHaptic.fire()
    }

    /**
     * The phone's own forget: the local delete ([unpair]) runs first; the
     * companion's revoke runs after it and only decides the [forgetNote].
     */
    fun forget(): Boolean {
        // A snapshot for the revoke wire, captured before the local unpair erases it.
        val bond = linkStore.current() ?: return false
        unpair()
        // The generation is read after unpair() has bumped it, so this revoke's note belongs to
        // the new generation. Reading it before the unpair would make every revoke look stale and
        // never set the note.
        val bondGeneration = generation
        scope.launch { revokeThenNote(bond, bondGeneration) }
        return true
    }

    /**
     * The suspend sibling of [forget]: the local delete, then the awaited revoke.
     */
    suspend fun forgetAndAwait(): Boolean {
        val bond = linkStore.current() ?: return false
        unpair()
        val bondGeneration = generation
        revokeThenNote(bond, bondGeneration)
        return true
    }

    /**
     * Drop a stale-bond notice and/or a refusal record, then unpair. Returns
     * false when there was neither.
     */
    fun forgetStale(): Boolean {
        // Both records are cleared every time; the second call is not skipped when the first found
        // something.
        val clearedNotice = linkStore.clearStale() != null
        // The notice is cleared first, the refusal second.
        val clearedRefusal = linkStore.clearRefusal()
        if (!clearedNotice && !clearedRefusal) return false
        unpair()
        // unpair() clears forgetNote, so the note must be set after it.
        _forgetNote.value = if (clearedNotice) FORGOT_PHONE_ONLY_TEXT else FORGOT_UNREADABLE_TEXT
        return true
    }

    /**
     * Suspend sibling of [forgetStale]; the operation itself is synchronous.
     */
    suspend fun forgetStaleAndAwait(): Boolean = forgetStale()

    private suspend fun revokeThenNote(
        bond: TaiCompanionLink,
        noteGeneration: Int,
    ) {
        val verdict = try {
            wire.revoke(bond)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Any non-cancellation failure counts as an unreachable companion.
            TaiConfirmOutcome.Refused(
                why =
                    "couldn't reach the companion to clear its half of the pairing — this phone still forgets it. If a later re-pair says 'already paired', run `pelriren-companion unpair` on the Mac.",
                kind = TaiConfirmOutcome.Kind.UNREACHABLE,
            )
        }
        // A newer generation owns the note slot now.
        if (noteGeneration != generation) return
        _forgetNote.value = when (verdict) {
            is TaiConfirmOutcome.Confirmed -> FORGOT_BOTH_SIDES_TEXT
            is TaiConfirmOutcome.Refused -> FORGOT_PHONE_ONLY_TEXT
        }
    }

    /**
     * Resolves after the last unpair's session burn completes: true when there
     * was none, false when it failed.
     */
    suspend fun awaitSessionBurn(): Boolean = try {
        // No unpair has run yet, so there is no burn to wait on.
        sessionBurn?.await() ?: true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        false
    }

    fun unpair() {
        // The bump comes first, so any pair, verdict or poll coroutine that resumes from here on
        // sees a stale generation and changes nothing.
        generation++
        // Stale every in-flight pair/verdict coroutine, then drop the pending.
        _pending.value?.let(::endPending) ?: discardPending()
        // The pending is gone, so [confirming] must go too, or re-pairing after a
        // forget leaves the confirm/cancel buttons disabled.
        _confirming.value = false
        linkStore.unpair()
        _pasted.value = ""
        _errorText.value = null
        _forgetNote.value = null
        _justPaired.value = false
        _pairing.value = false
        // This replaces any earlier burn without cancelling it, so awaitSessionBurn sees only the
        // latest one. A throwing forgetSession resolves to false instead of failing the Deferred.
        sessionBurn = scope.async {
            try {
                client.forgetSession()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                false
            }
        }
        // This fires once the local state is cleared, without waiting for the session burn.
        onUnpaired()
    }

    companion object {
        /** The reason shown by the device lock prompt before pairing. */
        internal const val AUTH_REASON_PAIR = "Confirm it's you to pair this companion"

        /** Shown when the phone's own lock refused to let pairing run. */
        internal const val AUTH_DENIED_TEXT =
            "pairing didn't run — this phone's lock didn't confirm it's you. " +
                "Nothing was sent and the code is still good; try again."

        /** Shown when this wallet's node can't name where earnings should go yet. */
        internal const val NO_PAYOUT_NODE_TEXT =
            "this wallet's node isn't ready yet, so tai can't be told where to send " +
                "your earnings — nothing was sent and the code is still good. Give the " +
                "wallet a moment to finish starting, then try again."

        const val PAIRED_BANNER_TEXT = "Paired — tai can answer now"
        const val PROGRESS_PAIRING_TEXT = "pairing…"
        const val PROGRESS_SCANNED_TEXT = "code scanned — pairing…"
        const val WAITING_COMPANION_TEXT =
            "confirmed on this phone — now approve on the Mac: check the same " +
                "code is showing there, then approve. The pairing is written only " +
                "when both sides confirm."
        const val CONFIRM_NO_DOOR_TEXT =
            "the companion asked for a code match but has no door to confirm it at " +
                "— nothing was paired. Update the companion on the Mac, then run " +
                "`pelriren-companion --offer-pairing` for a fresh code."
        const val CONFIRM_EXPIRED_TEXT =
            "the confirmation window closed, so your Mac discarded the code for safety. " +
                "Start a fresh offer on the Mac (`pelriren-companion --offer-pairing`) and pair again."
        const val CANCELLED_TEXT =
            "pairing cancelled — nothing was paired. " +
                "If the codes didn't match, something else answered: check the Mac. " +
                "Offer again when ready."

        const val STALE_BOND_TEXT =
            "this phone's pairing is from an older pelriren and can't be carried " +
                "over — it lacks the keys a sealed link needs. Forget the companion " +
                "here, then run `pelriren-companion unpair` and `--offer-pairing` on " +
                "the Mac and pair again."
        const val PAIRING_STUMBLED_TEXT =
            "pairing stopped before it finished — nothing was paired " +
                "and your one-time code is still good. Try again; if this keeps " +
                "happening, close and reopen pelriren."
        const val NOT_A_PAYLOAD_TEXT =
            "That doesn't look like a companion pairing payload — paste the whole line the companion printed."

        const val FORGOT_BOTH_SIDES_TEXT =
            "forgotten on both sides — the Mac's bond is cleared too. " +
                "Pair again any time with a fresh offer."
        const val FORGOT_PHONE_ONLY_TEXT =
            "forgotten on this phone — but your Mac still holds the old bond (it " +
                "couldn't be reached). Run `pelriren-companion unpair` there, or re-pair " +
                "when back on its network."

        const val FORGOT_UNREADABLE_TEXT =
            "the unreadable pairing record is gone from this phone. If your Mac " +
                "was paired, run `pelriren-companion unpair` there before pairing again."
        /** Default cadence of the companion poll. */
        const val DEFAULT_COMPANION_POLL_MILLIS = 2_000L
    }
}
