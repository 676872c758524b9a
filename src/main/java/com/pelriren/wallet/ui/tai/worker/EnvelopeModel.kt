package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.auth.DeviceAuth
import com.pelriren.wallet.ui.auth.platformDetailForGlass
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * EnvelopeModel — the testable state behind the envelope screen: what the
 * grant is, how much of it is left, what tai recently did with it, the
 * confirm beat, and the refusal notes. No Compose/Android-UI imports.
 */
class EnvelopeModel(
    val store: EnvelopeStore,
    private val scope: CoroutineScope,
    private val deviceAuth: DeviceAuth? = null,
    private val pushAuthority: suspend (Long) -> Boolean = { true },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val _grant = MutableStateFlow<EnvelopeGrant?>(null)
    val grant: StateFlow<EnvelopeGrant?> = _grant.asStateFlow()

    private val _remainingMsat = MutableStateFlow(0L)
    val remainingMsat: StateFlow<Long> = _remainingMsat.asStateFlow()

    private val _history = MutableStateFlow<List<EnvelopeSealRow>>(emptyList())
    val history: StateFlow<List<EnvelopeSealRow>> = _history.asStateFlow()

    private val _confirming = MutableStateFlow(false)
    val confirming: StateFlow<Boolean> = _confirming.asStateFlow()

    private val _noteText = MutableStateFlow<String?>(null)
    val noteText: StateFlow<String?> = _noteText.asStateFlow()

    var authorityJob: Job? = null
        private set
    var submitJob: Job? = null
        private set

    init {
        // Reload the screen state on every store version change.
        scope.launch { store.version.collect { load() } }
    }

    fun load() {
        _grant.value = store.currentGrant()
        _remainingMsat.value = store.remainingMsat()
        // Reversed, so the ledger's last entry comes first.
        _history.value = store.ledger().asReversed()

        // Surface the store's load refusal unless a note is already showing.
        store.loadRefusal?.let { if (_noteText.value == null) _noteText.value = it }
    }

    /** The grant button. Changes that require auth are device-verified;
     *  others are not. Every outcome updates the screen first and only then
     *  goes out to the companion.
     *  Returns whether a submission was attempted (false when a confirm is
     *  already in flight). */
    fun submit(
        amountText: String,
        period: EnvelopePeriod,
        purpose: String,
    ): Boolean {
        // The only `false` path. An empty or rejected amount still returns true, because the
        // attempt was made and a note explains it.
        if (_confirming.value) return false
        // Cleared before parsing so a stale note from the previous attempt never sits beside a new
        // outcome.
        _noteText.value = null
        val sats =
            when (val parsed = EnvelopeAmount.read(amountText)) {
                EnvelopeAmount.Outcome.Empty -> {
                    _noteText.value = "type an amount in sats first — nothing was changed."
                    return true
                }
                is EnvelopeAmount.Outcome.Rejected -> {
                    _noteText.value = parsed.why
                    return true
                }
                is EnvelopeAmount.Outcome.Amount -> parsed.sats
            }

        val current = store.currentGrant()
        if (!EnvelopeMath.changeRequiresAuth(current, sats, period)) {
            _confirming.value = true
            submitJob =
                scope.launch {
                    try {
                        // The store write runs on the io dispatcher.
                        withContext(io) { store.setGrant(sats, period, purpose) }
                        load()
                    } finally {
                        _confirming.value = false
                    }
                    tellTheCompanion()
                }
            return true
        }

        // Changes that require auth go behind the phone's lock.
        _confirming.value = true
        submitJob =
            scope.launch {
                try {
                    val auth = deviceAuth
                    if (auth != null) {
                        // `NoLock` proceeds exactly like `Verified`. On a phone with no lock set,
                        // the change goes through unconfirmed.
                        when (val verdict = auth.verify("Confirm it's you to let tai spend from this wallet")) {
                            is DeviceAuth.Verdict.Verified, is DeviceAuth.Verdict.NoLock -> {}
                            is DeviceAuth.Verdict.Refused -> {
                                val detail = verdict.platformDetailForGlass()
                                val why = if (detail != null) "\n$detail" else ""
                                _noteText.value = "the envelope didn't change — this phone's lock didn't confirm it's you. Nothing was granted; try again.$why"
                                return@launch
                            }
                        }
                    }
                    withContext(io) { store.setGrant(sats, period, purpose) }
                    load()
                } finally {
                    _confirming.value = false
                }
                // Runs only after the `finally`, so a refused lock (`return@launch`) or a throwing
                // `setGrant` skips the companion push, while `_confirming` is still cleared.
                tellTheCompanion()
            }
        return true
    }

    /** Test seam: `submit` returns as soon as the confirm beat is showing;
     *  this also waits for the submit job it launches. */
    suspend fun submitAndAwait(
        amountText: String,
        period: EnvelopePeriod,
        purpose: String,
    ): Boolean {
        val attempted = submit(amountText, period, purpose)
        // After an early return, this joins whichever job is still held from an earlier call, or
        // nothing when none was ever launched.
        submitJob?.join()
        return attempted
    }

    /** Cuts tai off here and now. Needs no authentication. */
    fun revoke() {
        _noteText.value = null
        scope.launch {
            val had = withContext(io) { store.revoke() }
            load()
            // A revoke that found nothing to cut off sends no push.
            if (had) tellTheCompanion()
        }
    }

    /** Test seam: like `revoke`, but the store write and reload run in the
     *  caller's coroutine. */
    suspend fun revokeAndAwait() {
        _noteText.value = null
        val had = withContext(io) { store.revoke() }
        load()
        if (had) tellTheCompanion()
    }

    private fun tellTheCompanion() {
        // Read after the state has settled; a revoke settles to zero.
        val limitAfter = if (store.currentGrant() == null) 0L else store.remainingMsat()
        // Replaces the stored job without cancelling an earlier push, so two pushes can be
        // outstanding at once.
        authorityJob =
            scope.launch {
                val delivered = pushAuthority(limitAfter)
                if (!delivered) {
                    // The screen already shows the change; say the companion
                    // may not know about it.
                    _noteText.value =
                        "this phone's envelope is updated, but tai's companion didn't answer — it may still be spending against the last amount it heard. Open tai's ledger screen when the Mac is reachable, or run `pelriren-companion unpair` on the Mac to cut it off entirely."
                }
            }
    }
}
