package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.wire.OpSeqCounter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Guard and link results are shown through read-only StateFlow views; only this class writes the
 * backing flows.
 */
class WorkerModel(
    /** Resolves the companion link on each call. */
    private val linkProvider: () -> TaiCompanionLink?,
    private val road: WorkerRoad,
    private val stores: WorkerStores,
    private val opSeq: OpSeqCounter,
    /** Mints an invoice for (amount, memo). */
    private val mint: suspend (Long, String) -> WorkerMint.Minted,
    /** This wallet's network, for the network-mismatch guard. */
    private val walletNetwork: String,
    /** This wallet's node id, for the node-binding guard. */
    private val walletNodeId: suspend () -> String?,
    /** Fate joins ([WorkerFate]) over the raw payouts and state. */
    private val fate: suspend (payoutsRaw: String, stateRaw: String?) -> WorkerFate.Verdict?,
    // The device's companion keypair.
    private val keypair: suspend () -> WorkerIdentityWire.Keypair? =
        { IdentityStore.INSTANCE?.ensureKeypair()?.keypair },
    // The wallet's receive floor, in sats.
    private val receiveFloorSat: suspend () -> Long = { EnrollmentFloor.floorSat() },
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    /** Where the chain's I/O runs. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    // The *_SECS values are seconds, the same unit [now] returns.
    companion object {
        /**
         * 60 seconds, one minute.
         */
        const val FAILED_MINT_THROTTLE_SECS = 60L
        /**
         * 86400 seconds, one day.
         */
        const val HELD_PUSH_BOUND_SECS = 86400L
        const val MINT_RETRY_SENTENCE =
            "tai has sats ready to pay out, but this wallet couldn't mint the invoice right now \u2014 it will retry."
        /**
         * 600 seconds, ten minutes.
         */
        const val MINT_THROTTLE_SECS = 600L
        const val PREPARE_STUMBLED_SENTENCE =
            "this phone couldn't seal what it was about to tell your Mac \u2014 nothing was sent, and it will try again."
        const val PUSH_BAD_REPLY_SENTENCE =
            "something answered at your companion's address, but not in a shape this app could trust \u2014 the payout wasn't confirmed. It will try again."
        const val PUSH_BOND_REFUSED_SENTENCE =
            "your Mac didn't accept this phone, so the payout request wasn't sent \u2014 nothing left this wallet. Pair again from the Mac and payouts start over."
        const val PUSH_PHONE_REFUSED_SENTENCE =
            "this phone's secure store refused to send the payout request \u2014 nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again."
        const val PUSH_UNREACHABLE_SENTENCE =
            "this phone couldn't reach tai's companion, so the payout request never left \u2014 nothing was sent, and it will try again when the Mac is back."

        // Process-wide latch so only one run of money steps is in flight at a time.
        @Volatile
        private var moneyStepsInFlight = false

        /**
         * Matched by exact string, so these stay in step with the constants above.
         */
        private val QUIET_PUSH_SENTENCES: Set<String> = setOf(
            PUSH_UNREACHABLE_SENTENCE,
            PUSH_PHONE_REFUSED_SENTENCE,
            PUSH_BOND_REFUSED_SENTENCE,
            PUSH_BAD_REPLY_SENTENCE,
        )

        /**
         * Check and set happen under one lock, so two callers can't both see false and both start.
         * The latch lives in the companion, so it is shared by every WorkerModel in the process.
         */
        @Synchronized
        private fun beginMoneySteps(): Boolean {
            if (moneyStepsInFlight) {
                return false
            }
            moneyStepsInFlight = true
            return true
        }

        /**
         * Every begin that returned true needs a matching end, or each later begin returns false
         * and no money steps run again.
         */
        @Synchronized
        private fun endMoneySteps() {
            moneyStepsInFlight = false
        }

        /**
         * For tests, to clear a latch left set between cases.
         */
        fun resetMoneyLatchForTesting() {
            moneyStepsInFlight = false
        }
    }

    private var heldNoteShowing = false
    private var heldSettledThisRound = false
    private var judgedNodeId: String? = null

    // Readable outside, changed only inside this class.
    var mints: Int = 0
        private set

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _sideNote = MutableStateFlow<String?>(null)
    val sideNote: StateFlow<String?> = _sideNote.asStateFlow()

    /** Network mismatch between this wallet and the pairing, or null. */
    private val _networkMismatch = MutableStateFlow<Mismatch?>(null)
    val networkMismatch: StateFlow<Mismatch?> = _networkMismatch.asStateFlow()

    /** Node-binding mismatch, or null. */
    private val _bindingMismatch = MutableStateFlow<BindingMismatch?>(null)
    val bindingMismatch: StateFlow<BindingMismatch?> = _bindingMismatch.asStateFlow()

    private val _bindingLost = MutableStateFlow(false)
    val bindingLost: StateFlow<Boolean> = _bindingLost.asStateFlow()

    /** This wallet's node id could not be read. */
    private val _walletNodeUnknown = MutableStateFlow(false)
    val walletNodeUnknown: StateFlow<Boolean> = _walletNodeUnknown.asStateFlow()

    /** The enrollment declares no node binding. */
    private val _bindingUndeclared = MutableStateFlow(false)
    val bindingUndeclared: StateFlow<Boolean> = _bindingUndeclared.asStateFlow()

    private val _rebind = MutableStateFlow<Rebind>(Rebind.Idle)
    val rebind: StateFlow<Rebind> = _rebind.asStateFlow()
    private val _earningOpen = MutableStateFlow<EarningOpen>(EarningOpen.Idle)
    val earningOpen: StateFlow<EarningOpen> = _earningOpen.asStateFlow()

    private val _mintSkippedStale = MutableStateFlow(false)
    val mintSkippedStale: StateFlow<Boolean> = _mintSkippedStale.asStateFlow()

    // Whether the last read was answered via the relay.
    private val _viaRelay = MutableStateFlow(false)
    val viaRelay: StateFlow<Boolean> = _viaRelay.asStateFlow()

    // Returns as soon as the coroutine is launched in [scope], before the refresh has finished.
    fun refresh() {
        scope.launch { refreshAndAwait() }
    }
}
