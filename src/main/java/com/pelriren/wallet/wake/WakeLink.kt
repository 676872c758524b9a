package com.pelriren.wallet.wake

import com.pelriren.money.isolatedNameSpan
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex

/**
 * The UnifiedPush half of the wake surface: this app's side of the
 * distributor registration.
 *
 * It owns two durable facts — the chosen distributor and the per-registration
 * connector token — and the EFFECTS that move them: record, and register with
 * the distributor so it can hand out the endpoint the lane reaches us on. It
 * does not own the endpoint (the distributor mints it): the endpoint arrives
 * as a fact via [onNewEndpoint].
 *
 * ### The lifecycle
 *
 * 1. **Register** ([chooseDistributor]): mint the connector token, record the
 *    pair BEFORE calling the distributor, then register with it. A failed
 *    register rolls back in the same call. Switching apps unregisters the
 *    previous distributor first.
 * 2. **Endpoint** ([onNewEndpoint]): record it, then register it with the
 *    lane. Every ready/foreground sync retries until the lane acknowledges
 *    this EXACT endpoint.
 * 3. **Drop paths**: [onUnregistered], [onRegistrationFailed] and
 *    [forgetDistributor] clear the token + endpoint; [onUnregistered] and
 *    [forgetDistributor] also take the row off the lane.
 *
 * ### Self-healing
 *
 * [onEngineReady] and [onForeground] reconcile with the lane: when the engine
 * is open, an un-acknowledged endpoint re-registers, the regtest async-receive
 * alias is (re)established, and the lane's bounce slot is surfaced through
 * [onBounce].
 *
 * [distributors] is a cached snapshot, refreshed on [onForeground].
 *
 * All state changes merge atomically against the LIVE state, and their disk
 * writes queue on one serial channel, so they land in enqueue order.
 */
class WakeLink(
    /** Which lane this link talks to. */
    private val lane: String,
    /** The network name: `regtest` allows the loopback endpoint and enables
     *  the intercept alias. */
    private val network: String,
    /**
     * The lane's peer as `pubkey@host:port`. Only the pubkey part is used,
     * and only on regtest, where this link establishes the async-receive
     * intercept alias.
     */
    private val lspPeer: String?,
    private val engine: WalletEngine,
    /** Null where no lane registration is available: the wallet works,
     *  background wakes stay off. */
    private val registrar: WakeRegistrar?,
    private val store: WakeStore,
    /** The persisted snapshot (see [WakeState]). */
    initial: WakeState,
    private val bridge: DistributorBridge,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    /** The persistent-notification surface whose armed state the facts
     *  project. */
    override val persistent: PersistentSurface? = null,
    /** The sweep-claim availability the facts project. Defaults false. */
    private val sweepArmed: StateFlow<Boolean> = MutableStateFlow(false),
) : WakeSurface {

    /** Whether the engine is open to sign lane requests. */
    @Volatile
    var engineOpen: () -> Boolean = { false }

    /** Called when the lane reports a bounce not yet acknowledged. */
    @Volatile
    var onBounce: () -> Unit = {}

    private val state = MutableStateFlow(initial)

    /** The lane acknowledged the current endpoint. Reset whenever a
     *  registration becomes unverified again (new endpoint, re-mint). */
    private val laneAccepted = MutableStateFlow(false)

    /** Cached [distributors] snapshot; [refreshInstalled] keeps it current. */
    @Volatile
    private var installedSnapshot: List<WakeDistributor> = readInstalled(emptyList())
    // Property initializers and init blocks run in textual order, so this must stay below state,
    // laneAccepted and installedSnapshot, which computeFacts reads. Moved above them, it would
    // read fields that are not yet set.
    private val _facts = MutableStateFlow(computeFacts())
    override val facts: StateFlow<WakeFacts> = _facts.asStateFlow()

    /** Mirrors the state's distributor; every change funnels through
     *  [publish]. */
    private val _chosen = MutableStateFlow(initial.distributor)
    override val chosenDistributor: StateFlow<String?> = _chosen.asStateFlow()

    /** Queued disk writes, drained by the serial writer below. */
    private val writes = Channel<QueuedWrite>(Channel.UNLIMITED)

    // This block must follow writes and _chosen. The launched collectors call publish and drain
    // writes, and on an immediate dispatcher they may start before the constructor returns.
    init {
        // Re-publish the facts whenever the sweep-claim availability changes.
        scope.launch {
            // Collecting a StateFlow delivers its current value first, so this publishes once as
            // soon as it starts.
            sweepArmed.collect { publish() }
        }
        // ...and whenever the persistent surface's state changes.
        persistent?.let { p -> scope.launch { p.state.collect { publish() } } }
        // Single serial writer: saves apply in ENQUEUE order, and the
        // `landed` fences complete only once their save finished or failed.
        scope.launch {
            for (queued in writes) {
                try {
                    store.save(queued.state)
                } catch (ce: CancellationException) {
                    // The fence is completed before rethrowing, so a waiter in mutateAndAwait is
                    // released even when the writer is cancelled mid-save.
                    queued.landed?.complete(Unit)
                    throw ce
                } catch (e: Exception) {
                    log("the wake link couldn't save its state: ${e.humanMessage}")
                }
                // The fence completes whether the save succeeded or failed, so a waiter never
                // hangs on a failed write. The failure itself is only logged above.
                queued.landed?.complete(Unit)
            }
        }
    }

    /** Keeps one lane sync at a time: the register, alias and bounce steps
     *  are SEQUENCES, not atomic units. */
    private val syncing = Mutex()

    /** [WakeSurface.distributors]: the cached snapshot. */
    override val distributors: List<WakeDistributor> get() = installedSnapshot

    /** True on regtest only, where lane endpoints may be loopback. */
    val acceptsLoopbackEndpoint: Boolean get() = network == "regtest"

    private fun readInstalled(fallback: List<WakeDistributor>): List<WakeDistributor> =
        try {
            bridge.installed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A listing failure must not crash the link: keep the last
            // good list, stay loud.
            log("the phone's UnifiedPush apps couldn't be listed: ${e.humanMessage}")
            fallback
        }

    private fun refreshInstalled() {
        // The current snapshot is the fallback, so a failed listing keeps the last good list. The
        // first read falls back to empty.
        installedSnapshot = readInstalled(installedSnapshot)
        publish()
    }

    /** The current connector token, or null when none is registered. */
    fun connectorToken(): String? = state.value.connectorToken

    /** Take the row off the lane while the engine is still open to sign, then
     *  clear the bounce watermark and the async alias. */
    suspend fun forgetWallet() {
        // The retirement is launched in the background and not awaited. The local clear below
        // proceeds whatever the lane does.
        retireAtLane()
        laneAccepted.value = false
        // Wait, bounded, for this write to reach disk so a stalled disk
        // cannot hang the caller.
        mutateAndAwait {
            it.copy(bounceAckedUnix = 0L, asyncAlias = null)
        }
    }

    /**
     * Take this node's lane row off the lane WHILE the node key still exists
     * to sign it. Bounded and best-effort: an unreachable lane must not trap
     * the erase. A no-op where no lane or no open engine can sign the request.
     */
    suspend fun retireForErase() {
        val registrar = this.registrar ?: return
        if (!engineOpen()) {
            log(
                "the wake address could not be retired at the lane — the engine is not open to sign",
            )
            return
        }
        // With no readable node id there is nothing to sign, so nothing is retired and the
        // acknowledgement stands.
        val nodeId = nodeIdOrNull() ?: return
        // withTimeoutOrNull yields null only on timeout. A refusal from the lane is a non-null
        // result and is not logged here.
        val retired = withTimeoutOrNull(RETIRE_BUDGET_MILLIS) { registrar.unregister(nodeId) }
        if (retired == null) {
            log(
                "retiring the wake address at the lane ran out of time — the erase goes on",
            )
        }
        // The acknowledgement is dropped even after a timeout, because the lane row may already be
        // gone.
        laneAccepted.value = false
        publish()
    }

    /** Republish the chosen distributor and the [facts] projection. */
    fun publish() {
        _chosen.value = state.value.distributor
        _facts.value = computeFacts()
    }

    private fun computeFacts(): WakeFacts {
        val cur = state.value
        // Name the chosen app by its installed label when it can be resolved;
        // fall back to the package name.
        val distributorLabel = cur.distributor
            ?.let { pkg -> installedSnapshot.firstOrNull { it.packageName == pkg } }
            ?.label
            ?: cur.distributor
        return WakeFacts(
            lane = lane,
            distributorInstalled = installedSnapshot.isNotEmpty(),
            distributorLabel = distributorLabel,
            // Only an ACKNOWLEDGED registration counts, not a token or an
            // endpoint merely existing.
            endpointRegistered = cur.endpoint != null && laneAccepted.value,
            persistentArmed = persistent?.state?.value?.armed ?: false,
            sweepArmed = sweepArmed.value,
        )
    }

    /**
     * Apply one state change atomically against the CURRENT state, queue its
     * disk write, and republish. The write carries the state as it looked at
     * enqueue and lands in enqueue order. Unlimited capacity means the enqueue
     * never blocks the caller.
     */
    private fun mutate(change: (WakeState) -> WakeState) {
        // updateAndGet retries its function on contention, so every change passed here must be
        // pure and safe to run more than once.
        val enqueued = state.updateAndGet(change)
        // trySend on an unlimited channel only fails once the channel is closed, and its result is
        // not checked.
        writes.trySend(QueuedWrite(enqueued, landed = null))
        publish()
    }

    /**
     * [mutate] plus a durability fence: wait for THIS write's disk landing
     * before returning, bounded by [WRITE_BUDGET_MILLIS]. On timeout the
     * in-memory change already stands and the failure is logged.
     */
    private suspend fun mutateAndAwait(change: (WakeState) -> WakeState) {
        val landed = CompletableDeferred<Unit>()
        val enqueued = state.updateAndGet(change)
        writes.trySend(QueuedWrite(enqueued, landed))
        publish()
        // A non-null result means the writer finished this item, not that the save succeeded. A
        // failed save completes the fence too.
        val landedInTime = withTimeoutOrNull(WRITE_BUDGET_MILLIS) { landed.await() }
        if (landedInTime == null) {
            log(
                "the wake link's state didn't reach disk in time — the erased " +
                    "node's alias may survive",
            )
        }
    }

    /** One queued disk write: the state as it stood at enqueue, plus the
     *  fence [mutateAndAwait] completes once it has landed. */
    private class QueuedWrite(val state: WakeState, val landed: CompletableDeferred<Unit>?)

    /**
     * [WakeSurface.chooseDistributor]: record the choice with a fresh connector
     * token, and register with the distributor. The choice is recorded BEFORE
     * the register call; a failed register rolls it back. Lane registration
     * follows once the distributor delivers an endpoint ([onNewEndpoint]).
     */
    override fun chooseDistributor(packageName: String): String {
        val current = state.value
        val installedApp = distributors.find { it.packageName == packageName }
        val distributorName = installedApp?.label ?: packageName

        // Re-choosing the app that is already registered changes nothing:
        // report the registration as it stands.
        if (current.distributor == packageName && current.connectorToken != null) {
            return if (current.endpoint != null) {
                chosenStanding(distributorName)
            } else {
                chosenWaiting(distributorName)
            }
        }

        val token = mintConnectorToken()
        // Switching apps: unregister from the previous distributor.
        val priorDistributor = current.distributor
        val priorToken = current.connectorToken
        /**
         * The prior registration is dropped only when switching to a different app. Re-choosing
         * the same package without a token falls through with nothing to unregister.
         */
        if (priorDistributor != null && priorToken != null && priorDistributor != packageName) {
            bridge.unregister(priorDistributor, priorToken)
        }
        laneAccepted.value = false
        mutate { it.copy(connectorToken = token, distributor = packageName, endpoint = null) }

        /**
         * The token and distributor are already in state at this point, so anything reading the
         * state while register runs sees the new pair.
         */
        val ok = bridge.register(packageName, token)
        return if (ok) {
            chosenWaiting(distributorName)
        } else {
            // The distributor couldn't be reached: roll the choice back.
            mutate { it.copy(connectorToken = null, distributor = null, endpoint = null) }
            "couldn't reach ${isolatedNameSpan(distributorName)} — is it still installed?"
        }
    }

    /**
     * [WakeSurface.forgetDistributor]: unregister from the distributor, drop
     * the registration locally, and retire the lane row.
     */
    override fun forgetDistributor(): String {
        val current = state.value
        if (current.distributor != null && current.connectorToken != null) {
            bridge.unregister(current.distributor, current.connectorToken)
        }
        laneAccepted.value = false
        mutate {
            it.copy(connectorToken = null, distributor = null, endpoint = null)
        }
        // The lane row is retired after the local state is cleared. This is a no-op while the
        // engine is shut.
        retireAtLane()
        return FORGOTTEN
    }

    /**
     * The distributor delivered a fresh endpoint: record it, then register it
     * with the lane in the background.
     */
    fun onNewEndpoint(endpoint: String) {
        // The reset must happen before the endpoint is recorded, so registerAtLane never treats
        // the new endpoint as already acknowledged.
        laneAccepted.value = false
        mutate { it.copy(endpoint = endpoint) }
        val distributor = state.value.distributor
        log("UnifiedPush endpoint received from ${distributor ?: "(unknown)"}")
        // Registration is a no-op while the engine is shut: the next
        // ready/foreground sync retries it.
        scope.launch { registerAtLane() }
    }

    /** The distributor dropped this registration: clear it and retire the
     *  lane row. */
    fun onUnregistered() {
        laneAccepted.value = false
        mutate {
            it.copy(connectorToken = null, distributor = null, endpoint = null)
        }
        log("the UnifiedPush app dropped this registration — background wakes are off")
        retireAtLane()
    }

    /** Registration refused by the distributor: clear it and log the stated
     *  reason. */
    fun onRegistrationFailed(reason: String) {
        laneAccepted.value = false
        mutate {
            it.copy(connectorToken = null, distributor = null, endpoint = null)
        }
        log("the UnifiedPush app refused the registration: $reason")
    }

    /** The engine is ready: reconcile with the lane. */
    fun onEngineReady() {
        scope.launch { syncWithLane() }
    }

    /** Back in the foreground: refresh the persistent surface and the cached
     *  distributor list, then reconcile with the lane. */
    fun onForeground() {
        persistent?.refresh()
        refreshInstalled()
        scope.launch { syncWithLane() }
    }

    /**
     * The self-healing loop, run on every ready/foreground edge: an
     * un-acknowledged endpoint re-registers, the async alias is joined, and
     * the bounce slot is surfaced. No-op while the engine is shut; each piece
     * is best-effort and retried on the next edge.
     */
    private suspend fun syncWithLane() {
        // The engine check comes before locking, so a shut engine never takes the lock.
        if (!engineOpen()) return
        // Another sync is already running: skip rather than queue — the next
        // edge fires again.
        if (!syncing.tryLock()) return
        try {
            // The order is register, then alias, then bounces. Each step is best-effort and is
            // retried on the next edge.
            registerAtLane()
            joinAsyncAlias()
            surfaceBounces()
        } finally {
            syncing.unlock()
        }
    }

    /** This node's id, or null when the engine can't answer. */
    private suspend fun nodeIdOrNull(): String? =
        try {
            engine.nodeId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    private suspend fun registerAtLane() {
        val registrar = this.registrar ?: return
        if (!engineOpen()) return
        // With no endpoint yet, there is nothing to register. The next endpoint triggers its own
        // attempt.
        val endpoint = state.value.endpoint ?: return
        // Already acknowledged for this endpoint: don't register again. A
        // DIFFERENT endpoint always resets laneAccepted first.
        if (laneAccepted.value) return
        val nodeId = nodeIdOrNull() ?: return
        val accepted = registrar.register(nodeId, endpoint, TokenPlatform.WebPush)
        // The endpoint changed while the register was in flight: the result
        // answers for an endpoint no longer current.
        if (state.value.endpoint == endpoint) {
            // The acknowledgement is recorded only if the endpoint it answered for is still
            // current. A result for a replaced endpoint is dropped.
            laneAccepted.value = accepted
            publish()
        }
        // A false return: the self-heal loop retries on the next edge.
    }

    /**
     * Take this node's endpoint OFF the lane in the background. Best-effort:
     * a refusal is only logged.
     */
    private fun retireAtLane() {
        val registrar = this.registrar ?: return
        if (!engineOpen()) return
        scope.launch {
            // The node id is read inside the coroutine, so the engine may have shut since the
            // check above. In that case nothing is sent.
            val nodeId = nodeIdOrNull() ?: return@launch
            if (!registrar.unregister(nodeId)) {
                log("the lane didn't take the wake address back — its row for this node may still stand")
            }
        }
    }

    /**
     * Establish the regtest intercept-alias routing (no-op off regtest, or
     * without a registrar or an LSP peer). An alias already carried for
     * (node, lsp) is re-applied first; then the lane's current mapping is
     * fetched, applied to the live engine, and persisted — in that order —
     * so the saved record never claims an alias the engine doesn't carry.
     */
    private suspend fun joinAsyncAlias() {
        if (network != "regtest") return
        val registrar = this.registrar ?: return
        val lspPeer = this.lspPeer ?: return
        // substringBefore returns the whole string when there is no '@'. So "pk@host:9735" gives
        // "pk", and a bare "pk" stays "pk".
        val lspPubkey = lspPeer.substringBefore('@')
        if (lspPubkey.isBlank()) return
        val nodeId = nodeIdOrNull() ?: return
        val carried = state.value.asyncAlias
        if (carried != null) {
            val parts = carried.split('|')
            // A carried alias is re-applied only when it has exactly three parts and matches both
            // this node and this peer. Otherwise the fetch below decides.
            if (parts.size == 3 && parts[0] == nodeId && parts[1] == lspPubkey) {
                // A non-numeric scid part is skipped rather than applied.
                val scid = parts[2].toLongOrNull()
                if (scid != null) applyAlias(scid)
            }
        }
        // The engine may have changed while the request was in flight: never
        // apply an alias fetched for another node.
        val scid = registrar.fetchAlias(nodeId) ?: return
        // The node id is read again after the fetch, so an alias fetched for one node is never
        // applied to another.
        if (nodeIdOrNull() != nodeId) return
        if (applyAlias(scid)) {
            // The alias is persisted only after the engine accepted it, in the form node|lsp|scid.
            // For example, node n1, peer pk and scid 42 are saved as "n1|pk|42".
            mutate { it.copy(asyncAlias = "$nodeId|$lspPubkey|$scid") }
            log("receive codes now ride intercept scid $scid")
        }
    }

    // This returns false instead of throwing, so callers persist nothing for an alias the engine
    // refused.
    private suspend fun applyAlias(scid: Long): Boolean =
        try {
            engine.setAsyncReceiveAlias(scid)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Refuse loudly; the next sync retries.
            log("the alias couldn't be applied: ${e.humanMessage}")
            false
        }

    /**
     * Surface the lane's bounce slot through [onBounce]: no-op while clean or
     * already acknowledged (the watermark), otherwise notify, then acknowledge.
     */
    private suspend fun surfaceBounces() {
        val registrar = this.registrar ?: return
        val nodeId = nodeIdOrNull() ?: return
        var receipt = registrar.readBounces(nodeId) ?: return
        // The watermark rule is that only a lastUnix strictly newer than the acknowledged one
        // notifies. For example, with 1000 acknowledged, a slot at 1000 is skipped and a slot at
        // 1001 is surfaced.
        if (receipt.clean || receipt.lastUnix <= state.value.bounceAckedUnix) return
        // Notify BEFORE the clear, so a bounce is never acknowledged away
        // silently.
        onBounce()
        // At most two acknowledge rounds: a Changed verdict re-reads the slot
        // before the next one; if it still isn't cleared, the slot waits for
        // the next edge.
        repeat(2) {
            // After a Changed verdict, receipt holds the re-read slot, so the second round
            // acknowledges its newer lastUnix rather than the stale one.
            when (registrar.ackBounces(nodeId, receipt.lastUnix)) {
                AckVerdict.Cleared -> {
                    // The watermark advances only on Cleared. Refused, a vanished slot, or two
                    // Changed rounds leave it as it was, so the same bounce surfaces again on the
                    // next edge.
                    mutate { it.copy(bounceAckedUnix = receipt.lastUnix) }
                    // repeat is inline, so this return leaves surfaceBounces entirely, not just
                    // the current round.
                    return
                }
                // The slot changed between our read and our ack: read it
                // again and acknowledge the newer state if it isn't clean.
                AckVerdict.Changed -> {
                    receipt = registrar.readBounces(nodeId) ?: return
                    // A slot that turned clean needs no acknowledgement, and the watermark is left
                    // where it was.
                    if (receipt.clean) return
                }
                // Retrying would re-send the same rejected request. The slot
                // waits for the next edge.
                is AckVerdict.Refused -> return
            }
        }
    }

    companion object {
        /** The labels are wrapped in an isolated name span so they can't
         *  reorder the sentence they land inside. */
        fun chosenWaiting(label: String): String =
            "asked ${isolatedNameSpan(label)} to carry this phone's wakes — waiting for its address"

        fun chosenStanding(label: String): String =
            "${isolatedNameSpan(label)} carries this phone's wakes"

        /** Reported by [forgetDistributor]. */
        const val FORGOTTEN =
            "background wakes stopped — money is claimed when you open pelriren"

        /** How long [mutateAndAwait] waits for its disk write to land. */
        const val WRITE_BUDGET_MILLIS = 5_000L

        /** How long [retireForErase] waits for the lane to take the row back. */
        const val RETIRE_BUDGET_MILLIS = 5_000L
    }
}
