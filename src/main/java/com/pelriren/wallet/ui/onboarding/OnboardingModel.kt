package com.pelriren.wallet.ui.onboarding

import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import com.pelriren.wallet.persist.InMemorySeedVault
import com.pelriren.wallet.persist.SeedVault
import com.pelriren.wallet.persist.walletDataPresent
import com.pelriren.wallet.withCarriedCause
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Onboarding state machine: Welcome → Creating or Restore → Restoring, settling on Done or
 * CreatedUnbacked. Every engine call is a suspend call launched on [scope], so the UI stays
 * responsive while it runs.
 */
class OnboardingModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    private val dataDir: String,
    private val network: String,
    /** Seed retention. Defaults to an in-memory vault. */
    private val vault: SeedVault = InMemorySeedVault(),
    /** The LSP peer handed to every engine open, or null when there is none. */
    private val lspPeer: String? = null,
    // The VSS backup and auth endpoints handed to every engine open.
    private val vssUrl: String? = null,
    private val vssAuthUrl: String? = null,
    // Runs first in create and restore, before any seed is generated or opened. Default no-op.
    private val openTheDoor: suspend () -> Unit = {},
    // Wipes dataDir after a failed restore against an empty vault; returns whether the wallet
    // data is gone. Default is a recursive delete.
    private val eraseDataDir: suspend () -> Boolean = {
        val dir = File(dataDir)
        dir.deleteRecursively()
        !walletDataPresent(dir)
    },
) {
    private val _step = MutableStateFlow<OnboardingStep>(OnboardingStep.Welcome)
    val step: StateFlow<OnboardingStep> = _step.asStateFlow()

    private val _createError = MutableStateFlow<String?>(null)
    val createError: StateFlow<String?> = _createError.asStateFlow()

    private val _restoreError = MutableStateFlow<String?>(null)
    val restoreError: StateFlow<String?> = _restoreError.asStateFlow()

    /** True only after the watchdog's still-creating/restoring guard fires for THIS launch. */
    private val _startupSlow = MutableStateFlow(false)
    val startupSlow: StateFlow<Boolean> = _startupSlow.asStateFlow()

    /** The in-flight background open started by [create] — see [awaitOpen]. */
    private var pendingOpen: Deferred<OpenOutcome>? = null

    /** Generation counter for watchdog guards. A stale watchdog or settle whose generation is behind
     * the current one never mutates state. */
    private var launchGeneration: Int = 0

    /** Welcome → Restore: clears any prior error and advances to the seed-paste step. */
    fun chooseRestore() {
        if (_step.value == OnboardingStep.Welcome) {
            _createError.value = null
            _restoreError.value = null
            _step.value = OnboardingStep.Restore
        }
    }

    /** Restore → Welcome. */
    fun backToWelcome() {
        if (_step.value == OnboardingStep.Restore) {
            _step.value = OnboardingStep.Welcome
        }
    }

    /** Done → Welcome: resets this model to a clean state. */
    fun reset() {
        if (_step.value is OnboardingStep.Done) {
            // Without this bump, a watchdog from the settled launch could still fire after the
            // next create or restore.
            launchGeneration++  // disarm any watchdog from the settled launch
            _createError.value = null
            _restoreError.value = null
            _startupSlow.value = false
            pendingOpen = null
            _step.value = OnboardingStep.Welcome
        }
    }

    /** CreatedUnbacked → Done. */
    fun continueFromUnbacked() {
        // Done carries true only from a successful restore. Create paths and this one pass false.
        if (_step.value is OnboardingStep.CreatedUnbacked) _step.value = OnboardingStep.Done(false)
    }

    /**
     * Waits for the background open started by [create], if any, and rethrows its cause when the
     * open was refused.
     */
    suspend fun awaitOpen() {
        // When no create open has started, this returns immediately.
        val pending = pendingOpen ?: return
        // This may wait longer than OPEN_BOUND_MILLIS, since the open is not cancelled at the
        // bound.
        when (val outcome = pending.await()) {
            is OpenOutcome.Refused -> throw outcome.cause
            OpenOutcome.Opened -> {}
        }
    }

    /**
     * Create: generate a mnemonic, vault it, then open the wallet in the background. The step
     * settles on Done when the open succeeds, or on [OnboardingStep.CreatedUnbacked] when it is
     * refused or hasn't finished within [OPEN_BOUND_MILLIS]. A failure before the open returns to
     * Welcome with [createError] set.
     */
    fun create() {
        // Calls from any step but Welcome are ignored, so a double tap can't start two launches.
        if (_step.value != OnboardingStep.Welcome) return
        _createError.value = null
        _step.value = OnboardingStep.Creating
        val generation = armWatchdog()
        scope.launch {
            val mnemonic = try {
                openTheDoor()
                val words = engine.generateMnemonic(false)
                vault.store(words, null)  // retain the seed before the open starts
                words
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A failed start returns to Welcome so the user can retry.
                settle(generation) {
                    _createError.value = error.humanMessage
                    _step.value = OnboardingStep.Welcome
                }
                return@launch
            }
            // The open runs in the background so a slow open can't strand the user on
            // "Creating…"; the step settles on its result or on the bound.
            val opening = openInBackground(mnemonic)
            // This is set before the bound starts, so awaitOpen can reach the open even after the
            // step settles on the timeout card.
            pendingOpen = opening
            // On timeout only this await is abandoned. The opening Deferred keeps running in
            // scope, and pendingOpen still lets awaitOpen collect its result later.
            val outcome = withTimeoutOrNull(OPEN_BOUND_MILLIS) { opening.await() }
            when (outcome) {
                OpenOutcome.Opened -> settle(generation) {
                    _step.value = OnboardingStep.Done(false)
                }
                is OpenOutcome.Refused -> settle(generation) {
                    // The seed is vaulted; the card carries the refusal's cause.
                    _step.value = OnboardingStep.CreatedUnbacked(
                        withCarriedCause(CREATE_UNBACKED_SENTENCE, outcome.cause),
                    )
                }
                // The outcome is null only when the bound expires, because await itself always
                // yields an OpenOutcome.
                null -> settle(generation) {
                    // open() didn't return inside the bound: show the "backup pending" card.
                    _step.value = OnboardingStep.CreatedUnbacked(
                        CREATE_UNBACKED_SENTENCE,
                    )
                }
            }
        }
    }

    /**
     * Restore: normalize the pasted words and do nothing unless the word count is a valid seed
     * length. Otherwise open the wallet with them, vault them and settle on Done; on failure undo
     * a half-finished restore and return to Restore with [restoreError] set. An empty passphrase
     * is passed as null.
     */
    fun restore(rawWords: String, passphrase: String = "") {
        if (_step.value == OnboardingStep.Restore) {
            val normalized = normalizeSeedPaste(rawWords)
            // Reject a wrong word count before touching the engine.
            val wordCount = seedWordCount(normalized)
            val isLength = wordCount in VALID_SEED_WORD_COUNTS
            // A wrong word count returns silently: no error is set and the step stays on Restore.
            if (!isLength) return
            _restoreError.value = null
            _step.value = OnboardingStep.Restoring
            // Clearing this makes awaitOpen return at once instead of waiting on an earlier
            // create's open.
            pendingOpen = null  // restore is NOT a Create
            val generation = armWatchdog()
            scope.launch {
                try {
                    openTheDoor()
                    engine.open(
                        dataDir = dataDir,
                        network = network,
                        words = normalized,
                        passphrase = if (passphrase.isEmpty()) null else passphrase,
                        vssUrl = vssUrl, vssAuthUrl = vssAuthUrl,
                        lspPeer = lspPeer,
                    )
                    // The seed is vaulted only after the open succeeds, so on failure the vault is
                    // still empty for a first restore and unwindHalfRestore may wipe. Storing it
                    // before the open would make that wipe never happen.
                    vault.store(normalized, if (passphrase.isEmpty()) null else passphrase)
                    settle(generation) {
                        _step.value = OnboardingStep.Done(true)
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    // The unwind runs before the step returns to Restore, so a retry starts after
                    // any wipe has been attempted.
                    unwindHalfRestore()
                    settle(generation) {
                        _restoreError.value = error.humanMessage
                        _step.value = OnboardingStep.Restore
                    }
                }
            }
        }
    }

    /**
     * Undoes a failed restore: only when the vault holds no seed, stops the engine and erases
     * [dataDir]. Failures of the stop or the erase are ignored.
     */
    private suspend fun unwindHalfRestore() {
        // A wipe needs positive proof that no seed is held. If the vault check throws, the
        // existing data stays.
        val wipeSafe = try {
            !vault.vaulted()  // an empty vault means the data dir belongs to this attempt
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The vault state is unknown: don't wipe.
            false
        }
        if (!wipeSafe) return
        // The stop runs before the erase, and a failed stop still falls through to it.
        try {
            engine.stop()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed stop doesn't prevent the erase.
        }
        try {
            eraseDataDir()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed erase is ignored.
        }
    }

    /** Run engine.open on the background scope; resolves to [OpenOutcome]. */
    private fun openInBackground(words: String): Deferred<OpenOutcome> = scope.async {
        try {
            engine.open(
                dataDir = dataDir, network = network, words = words,
                vssUrl = vssUrl, vssAuthUrl = vssAuthUrl,
                lspPeer = lspPeer,
            )
            OpenOutcome.Opened
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // The refusal is returned as a value, so await never throws here. The caller decides
            // to rethrow it, as awaitOpen does.
            OpenOutcome.Refused(error)
        }
    }

    /** Arm the watchdog guard: bump [launchGeneration] and schedule a
     * [SLOW_AFTER_MILLIS]-delayed check that sets [startupSlow] when this launch is still
     * creating/restoring. The watchdog NEVER mutates [step]. */
    private fun armWatchdog(): Int {
        _startupSlow.value = false
        // Bumping the generation makes every earlier watchdog and settle stale, so an old launch
        // can't touch this one's state.
        launchGeneration++
        val generation = launchGeneration
        scope.launch {
            delay(SLOW_AFTER_MILLIS)
            // SLOW_AFTER_MILLIS (45 s) is below OPEN_BOUND_MILLIS (60 s), so a create with a slow
            // open shows startupSlow for about 15 s before settling on CreatedUnbacked.
            val stillBusy = _step.value == OnboardingStep.Creating ||
                _step.value == OnboardingStep.Restoring
            if (launchGeneration == generation && stillBusy) _startupSlow.value = true
        }
        return generation
    }

    /** Clear [startupSlow] and apply [block] only if [generation] is still current. A stale settle
     * changes nothing. */
    private inline fun settle(generation: Int, block: () -> Unit) {
        // A launch that has been superseded or reset returns here without changing any flow.
        if (launchGeneration != generation) return
        _startupSlow.value = false
        block()
    }

    companion object {
        /** How long create waits for the background open before showing the benign
         * created/backup-pending card. */
        const val OPEN_BOUND_MILLIS = 60_000L

        /** Delay after which the watchdog reports a slow start. */
        const val SLOW_AFTER_MILLIS = 45_000L

        /** The created/backup-pending sentence. */
        const val CREATE_UNBACKED_SENTENCE =
            "pelriren couldn't reach the backup service. Your wallet is created — backup " +
                "will retry the next time pelriren opens."
    }
}

/*
 * Maps each onboarding step to whether the app consumes a back press itself.
 */
/**
 * The back-handling contract: is a back press handled on this step, or would
 * it dump the user out of the app?
 *
 * Welcome and Done leave back to the system; every other step handles it.
 *
 * The `when` has no `else` so a new [OnboardingStep] won't compile until someone
 * decides its back behavior.
 */
fun backEnabledFor(step: OnboardingStep): Boolean = when (step) {
    OnboardingStep.Welcome -> false
    OnboardingStep.Restore -> true
    OnboardingStep.Creating -> true
    OnboardingStep.Restoring -> true
    is OnboardingStep.CreatedUnbacked -> true
    is OnboardingStep.Done -> false
}
