@file:JvmName("SweepWorkerKt")

package com.pelriren.wallet.wake

import com.pelriren.wallet.ClaimOutcome

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Unique work name the periodic sweep is enqueued under. */
const val SWEEP_WORK_NAME: String = "pelriren-sweep"

/** Run one sweep pass: skip in the foreground, else open the bounded window and await [ClaimOutcome]
 *  — bounded against a wedged claim. */
suspend fun runSweep(drive: SweepDrive): SweepResult {
    // A null request is reported as a foreground skip, and no window is opened.
    val spec =
        sweepRequest(drive.isForeground())
            ?: return SweepResult.SkippedForeground
    // Filled by the window's callback; CompletableDeferred ignores any completion after the first.
    val completed = CompletableDeferred<ClaimOutcome>()
    val started =
        drive.startSweepWindow(
            onOutcome = { completed.complete(it) },
            budgetMillis = spec.budgetMillis,
        )
    if (!started) return SweepResult.DeferredToWake
    // Bounded against a wedged claim: twice the window budget.
    val outcome = withTimeoutOrNull(spec.budgetMillis * 2) { completed.await() }
    // The deferred holds a non-null ClaimOutcome, so null here only means the timeout fired; a
    // 30,000 ms budget gives up after 60,000 ms.
    return if (outcome == null) SweepResult.Wedged else SweepResult.Ended(outcome)
}

/** The work shape for [spec]: the sweep's unique name and the spec's period and network, kept
 *  if already enqueued. */
fun sweepWorkShape(spec: SweepSpec): SweepWorkShape =
    SweepWorkShape(
        uniqueName = SWEEP_WORK_NAME,
        periodMillis = spec.periodMillis,
        network = spec.network,
        policy = SweepPolicy.Keep,
    )
