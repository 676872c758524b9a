package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.TaiCompanionLink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WorkerModel(
    private val stores: WorkerStores,
    private val linkProvider: () -> TaiCompanionLink?,
    private val road: WorkerRoad,
    private val now: () -> Long,
    private val walletNodeId: suspend () -> String?,
    private val walletNetwork: String,
    private val io: CoroutineDispatcher,
    private val keypair: suspend () -> WorkerIdentityWire.Keypair?,
    private val scope: CoroutineScope,
) {

    /** Wallet node id the payout binding was last judged against. */
    private var judgedNodeId: String? = null

    private val _state = MutableStateFlow<State>(State.Unpaired)
    private val _networkMismatch = MutableStateFlow<Mismatch?>(null)
    private val _bindingMismatch = MutableStateFlow<BindingMismatch?>(null)
    /// Set when the binding verdict is [WorkerWire.BindingVerdict.Lost].
    private val _bindingLost = MutableStateFlow(false)
    /// Set when the binding verdict is [WorkerWire.BindingVerdict.WalletUnknown].
    private val _walletNodeUnknown = MutableStateFlow(false)
    /// Set when the binding verdict is [WorkerWire.BindingVerdict.Undeclared].
    private val _bindingUndeclared = MutableStateFlow(false)
    /// Where on the path the rebind gesture stands.
    private val _rebind = MutableStateFlow<Rebind>(Rebind.Idle)

    /// Whether earning is open; reset to idle when there is no link.
    private val _earningOpen = MutableStateFlow<EarningOpen>(EarningOpen.Idle)

    /// Cleared at the start of every refresh.
    private val _mintSkippedStale = MutableStateFlow(false)

    /// Set from the last answered fetch, and cleared on a null link and
    /// on a failed fetch.
    private val _viaRelay = MutableStateFlow(false)

    suspend fun refreshAndAwait() {

        // Cleared before anything else, so it never outlives this refresh.
        _mintSkippedStale.value = false

        // With no link, every flag and the judged node id are reset, so nothing from an earlier
        // companion lingers.
        val link = linkProvider() ?: run {
            _state.value = State.Unpaired
            _networkMismatch.value = null
            _bindingMismatch.value = null
            _bindingLost.value = false
            _walletNodeUnknown.value = false
            _bindingUndeclared.value = false
            _rebind.value = Rebind.Idle
            _earningOpen.value = EarningOpen.Idle
            judgedNodeId = null
            _viaRelay.value = false
            return
        }
        // An already loaded summary stays on screen while it reloads; only states without a
        // summary move to Loading.
        if (_state.value !is State.Loaded) _state.value = State.Loading

        when (val fetch = WorkerWire.fetch(road, link)) {
            // Failed fetches change only the state and the relay flag; network and binding flags
            // keep the values from the last answered fetch.
            WorkerWire.Fetch.Dead -> {
                _state.value = State.Unreachable
                _viaRelay.value = false
            }
            WorkerWire.Fetch.BadReply -> {
                _state.value = State.BadReply
                _viaRelay.value = false
            }

            WorkerWire.Fetch.BondRefused -> {
                _state.value = State.BondRefused
                _viaRelay.value = false
            }

            WorkerWire.Fetch.PhoneRefused -> {
                _state.value = State.PhoneRefused
                _viaRelay.value = false
            }

            is WorkerWire.Fetch.Answered -> {
                val fetched = fetch.fetched
                // A negative clock reading is clamped, so moneySteps never sees a time below 0 (-5
                // becomes 0).
                val fetchedAt = now().coerceAtLeast(0)
                _viaRelay.value = fetched.viaRelay
                val summary = fetched.summary

                _state.value = State.Loaded(summary)

                when (val verdict = WorkerWire.judgeNetwork(summary.workerNetwork, walletNetwork)) {
                    is WorkerWire.NetworkVerdict.Mismatch -> {
                        _networkMismatch.value = Mismatch(verdict.worker, verdict.wallet)
                    }
                    else -> {
                        _networkMismatch.value = null
                    }
                }

                // Pin the worker's declared binding before judging it.
                summary.payoutBoundNodeId?.let { bound ->
                    withContext(io) { stores.bindingPin.record(link.companionId, bound) }
                }
                // Read after the record above, so a binding declared in this very reply already
                // counts as pinned.
                val pinned = withContext(io) { stores.bindingPin.isPinned(link.companionId) }

                val wallet = walletNodeId()
                val current = wallet
                // Recorded even when the wallet id is null, matching the id the verdict below was
                // judged with.
                judgedNodeId = current
                val verdict = WorkerWire.judgeBinding(
                    summary.payoutBoundNodeId,
                    current,
                    summary.payoutBindingLost,
                    pinned,
                    summary.payoutBindingRequired
                )
                // Any verdict other than Mismatch yields null here, which clears the previous
                // mismatch.
                val binding = verdict as? WorkerWire.BindingVerdict.Mismatch
                _bindingMismatch.value = binding?.let { BindingMismatch(it.bound, it.wallet) }
                _bindingLost.value = verdict == WorkerWire.BindingVerdict.Lost
                _walletNodeUnknown.value = verdict == WorkerWire.BindingVerdict.WalletUnknown
                _bindingUndeclared.value = verdict == WorkerWire.BindingVerdict.Undeclared
                // Only a Bound verdict clears rebind progress; every other verdict leaves an
                // in-flight rebind where it stands.
                if (verdict == WorkerWire.BindingVerdict.Bound) {
                    _rebind.value = Rebind.Idle
                }

                when (verdict) {
                    WorkerWire.BindingVerdict.Bound,
                    WorkerWire.BindingVerdict.Unbound,
                    WorkerWire.BindingVerdict.Undeclared,
                    WorkerWire.BindingVerdict.WalletUnknown,
                    WorkerWire.BindingVerdict.Lost,
                    is WorkerWire.BindingVerdict.Mismatch -> Unit
                }

                // Runs after all verdict flags and the judged node id are set for this reply.
                moneySteps(summary, link, current, fetchedAt)
                // Identity delivery is attempted only after an answered fetch, as the last step.
                WorkerIdentityWire.deliverIfNeeded(link, road, stores.identity, keypair) { }
            }
        }
    }

    /** Launches [rebindAndAwait] on [scope]. */
    fun rebindPayout() {
        scope.launch {
            rebindAndAwait()
        }
    }
}
