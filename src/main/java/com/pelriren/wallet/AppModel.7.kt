package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.ui.home.HomeModel
import com.pelriren.wallet.wake.SweepDrive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

class AppModel internal constructor(
    private val scope: CoroutineScope,
) : SweepDrive {

    private val home = HomeModel(scope)

    private val _engineState = MutableStateFlow<EngineState>(EngineState.Starting)
    val engineState = _engineState.asStateFlow()

    private val _root = MutableStateFlow<RootDestination>(RootDestination.Sealed)

    /** Whether the app is in the foreground; a live foreground ends any wake-claim work. */
    private val _foreground = MutableStateFlow(true)
    val foreground: StateFlow<Boolean> = _foreground

    /**
     * Counts claim-window extensions. [claimTimer] restarts its clock each
     * time this value changes.
     */
    private val claimExtensions = MutableStateFlow(0)

    /**
     * Run the wake-claim window and return how the work ended: whichever of
     * the drive or the hard budget finishes first.
     */
    private suspend fun runClaimWindow(
        hardBudgetMillis: Long,
        readyQuietMillis: Long,
        lingerMillis: Long,
    ): ClaimOutcome {
        // A wake that lands in front of the UI hands the process to the user,
        // and a wallet still onboarding has nothing to drive.
        if (_foreground.value) return ClaimOutcome.ForegroundLive
        if (_root.value == RootDestination.Onboarding) return ClaimOutcome.NoWallet

        // Receipts counted so far; the drive measures new arrivals against it.
        val baseline = home.receivedCount.value

        return coroutineScope {
            val drive = async { claimDrive(baseline, readyQuietMillis, lingerMillis) }
            val budget = async {
                claimTimer(hardBudgetMillis)
                ClaimOutcome.BudgetExhausted
            }
            // If both are ready at once, select favors the first clause, so the drive's outcome
            // wins over the budget.
            val outcome = select<ClaimOutcome> {
                drive.onAwait { it }
                budget.onAwait { it }
            }
            // First out; stop the other.
            drive.cancel()
            // coroutineScope waits for every child, so the loser must be cancelled before this can
            // return.
            budget.cancel()
            outcome
        }
    }

    /**
     * The drive: wait for the engine to settle (re-opening once if it failed),
     * then wait for the first of arrival, quiet, glass or gone. A `null`
     * answer lingers for [lingerMillis] and counts as claimed.
     */
    private suspend fun claimDrive(
        baseline: Int,
        readyQuietMillis: Long,
        lingerMillis: Long,
    ): ClaimOutcome {
        // Limits the re-open to one per claim window. A second Failed returns OpenFailed with its
        // reason.
        var triedRecovery = false
        while (true) {
            // Starting is transitional and not an answer.
            val state = engineState.first { it != EngineState.Starting }
            if (state is EngineState.NeedsSetup) return ClaimOutcome.NoWallet
            if (state !is EngineState.Failed) break
            if (triedRecovery) return ClaimOutcome.OpenFailed(state.why)
            delay(1000L)
            // Best-effort single re-open, only if the engine is still failed.
            if (_engineState.value is EngineState.Failed) {
                triedRecovery = true
                // Publishing Starting makes the next pass wait past it instead of re-reading the
                // stale Failed.
                publishEngineState(EngineState.Starting)
                try {
                    openAtLaunch()
                } catch (e: CancellationException) {
                    // engineState must not be left Starting for an
                    // open that will no longer publish a result.
                    if (_engineState.value == EngineState.Starting) {
                        publishEngineState(EngineState.Failed("the wake-claim window ran out mid-open"))
                    }
                    throw e
                }
            }
        }

        // The app may have come to the foreground while the engine was settling.
        if (foreground.value) return ClaimOutcome.ForegroundLive
        home.start()

        return coroutineScope {
            val arrival = async { arrival(baseline) }
            val quiet = async { quiet(readyQuietMillis) }
            val glass = async { glass() }
            val gone = async { gone() }
            select<ClaimOutcome?> {
                arrival.onAwait { it }
                quiet.onAwait { it }
                glass.onAwait { it }
                gone.onAwait { it }
            }.also {
                // First out; stop the rest.
                arrival.cancel(); quiet.cancel(); glass.cancel(); gone.cancel()
            }
        } ?: run {
            // A null from any racer means the window is claimed after lingering.
            delay(lingerMillis)
            ClaimOutcome.Claimed
        }
    }

    /**
     * Returns once [millis] pass with no claim-window extension; each
     * extension restarts the clock.
     */
    private suspend fun claimTimer(millis: Long) {
        // Starting from the current count means only extensions made after this call restart the
        // clock.
        var seen = claimExtensions.value
        while (true) {
            val extended = withTimeoutOrNull(millis) {
                // Resolve on any change from the last seen count; `first`
                // also checks the current value.
                claimExtensions.first { it != seen }
            }
            // A null from withTimeoutOrNull means no change came within millis, so the window
            // ends. Any change restarts the full wait: with millis 30000 and one extension at
            // 20000, this returns no sooner than 50000.
            if (extended != null) seen = extended else return
        }
    }

}
