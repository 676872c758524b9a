package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import java.time.ZoneId

/**
 * Compose `@Preview` builders for tai's worker surfaces: the earn card states, the glance's health
 * pill, and the envelope row and content.
 *
 * Fixtures are built by parsing pinned JSON frames (WorkerControlStatus.parse, WorkerSummary.parse)
 * rather than hand-built object graphs.
 */

/** Fixed clock for every fixture (epoch seconds) */
private const val TS_NOW = 1_787_500_800L

// region data-model fixtures (parse the pinned contract strings, never hand-built object graphs)

internal fun previewSummary(
    workerNetwork: String? = "mutinynet",
    refusalCode: String? = null,
    jobsFailed: Long = 0L,
    offersLost: Long = 0L,
    jobsWonUnpaid: Long? = null,
    lastWonUnpaidBy: String? = null,
): WorkerSummary = WorkerSummary.parse(
    """{"ok":true,"worker_ledger_seen":true,"jobs_settled":48,"jobs_refused":2,"jobs_refused_envelope":1,"jobs_failed":$jobsFailed,"offers_lost":$offersLost,"earned_sat":48000,"paid_out_sat":1000,"payout_fees_sat":3,"unreconciled_payout_sat":0,${if (jobsWonUnpaid != null) "\"jobs_won_unpaid\":$jobsWonUnpaid," else ""}${if (lastWonUnpaidBy != null) "\"last_won_unpaid_by\":\"$lastWonUnpaidBy\"," else ""}"unswept_sat":47000,"spent_usd_total":0.12,"last_job_ts":1787497200,"last_payout_ts":1787414400,"payout_request_sat":47000,"worker_network":"$workerNetwork"${
        if (refusalCode != null) ",\"last_payout_refusal_code\":\"$refusalCode\",\"last_payout_refusal_ts\":$TS_NOW,\"last_payout_refusal_sat\":47000" else ""
    }}""",
)!!

/** A worker-ctl poll result for the earn-card state machine */
internal fun previewStatus(
    state: String,
    sinceTs: Long? = TS_NOW - 7_200,
    error: String? = null,
    configError: String? = null,
): WorkerControlStatus = WorkerControlStatus.parse(
    """{"ok":${error == null},"error":${if (error == null) "null" else "\"$error\""},"state":"$state","pid":${if (state.startsWith("running")) 4242 else "null"},"since_ts":${sinceTs ?: "null"},"exit_code":null,"worker_config_present":${configError == null},"worker_config_error":${if (configError != null) "\"$configError\"" else "null"},"worker_network":"mutinynet","ledger_advanced_ts":${TS_NOW - 60}}""",
)!!

/** An envelope store on the fixed clock; when granted, a daily jar with one model-spend draw */
internal fun previewEnvelopeStore(
    granted: Boolean = true,
    baseline: EnvelopeBaseline? = EnvelopeBaseline(usdTotal = 0.0, hireMsatTotal = 0L),
): EnvelopeStore {
    // A pinned zone keeps the PER_DAY boundary for the draw the same on every machine that renders
    // the preview. The empty store at 166 has no draw, so it uses the system zone.
    val store = EnvelopeStore(InMemoryWorkerSidecar(), { TS_NOW }, { ZoneId.of("America/New_York") })
    if (granted) {
        // A zero baseline means the envelope's spend starts from nothing before the single draw
        // below; a null one leaves the baseline pending.
        store.setGrant(
            EnvelopeUsd.DEFAULT_DAILY_SATS, EnvelopePeriod.PER_DAY, "overnight Hekte jobs",
            baseline,
        )
        // One draw, so the granted jar renders with a nonzero spend.
        store.draw(120_000L, "tai's worker · model spend")
    }
    return store
}

/** The earn section as the worker screen draws it, in [state]. */
@Composable
private fun TaiWorkerEarnCard(
    state: WorkerControlModel.State = WorkerControlModel.State.Loaded(previewStatus("running")),
    confirming: Boolean = false,
    refusal: String? = null,
) = WorkerEarnSection(state, refusal, confirming, false, null, {}, {}, {})

/** The glance section over a loaded [summary] (or [state]), with the given notes and flags. */
@Composable
private fun TaiWorkerGlance(
    summary: WorkerSummary,
    sideNote: String? = null,
    state: WorkerModel.State = WorkerModel.State.Loaded(summary),
    mismatch: WorkerModel.Mismatch? = null,
    walletNodeUnknown: Boolean = false,
    mintSkippedStale: Boolean = false,
) = WorkerGlanceSection(state, sideNote, mismatch, null, false, walletNodeUnknown, mintSkippedStale, false)

/** The envelope screen over [store]'s grant, remaining and newest-first history. */
@Composable
private fun TaiEnvelopeContent(store: EnvelopeStore, noteText: String? = null) = TaiEnvelopeScreen(
    store.currentGrant(), store.remainingMsat(), store.ledger().asReversed(), false, noteText,
    onSubmit = { _, _, _ -> }, onRevoke = {}, onBack = {},
)

// endregion

/** Theme + full-size surface + padded column every preview renders in */
@Composable
private fun PreviewFrame(content: @Composable () -> Unit) = MaterialTheme {
    Surface {
        // The padding is applied after fillMaxSize, so the 16 dp inset sits inside the full-size
        // area.
        Column(Modifier.fillMaxSize().padding(16.dp)) { content() }
    }
}

// region earn card

@Preview(name = "earn · live dashboard", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnRunningPreview() = PreviewFrame { TaiWorkerEarnCard() }

@Preview(name = "earn · stopped, derive on device", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnStoppedPreview() = PreviewFrame {
    TaiWorkerEarnCard(WorkerControlModel.State.Loaded(previewStatus("stopped", sinceTs = null)))
}

@Preview(name = "earn · needs your node", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnNeedsFloorPreview() = MaterialTheme {
    TaiWorkerEarnCard(WorkerControlModel.State.Loaded(previewStatus("stopped", configError = "no worker config")))
}

@Preview(name = "earn · start confirm + envelope", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnConfirmPreview() = PreviewFrame { TaiWorkerEarnCard(confirming = true) }

@Preview(name = "earn · node refused", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnRefusedPreview() = PreviewFrame {
    TaiWorkerEarnCard(refusal = WorkerEarnCopy.REFUSED_WITHOUT_WORDS)
}

@Preview(name = "earn · phone unreachable", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnUnreachablePreview() = PreviewFrame { TaiWorkerEarnCard(WorkerControlModel.State.Unreachable) }

// endregion

// region glance health pill

@Preview(name = "glance · earned + payout credited", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlancePreview() = PreviewFrame {
    // TS_NOW is also the glance's "now", so the summary's last_job_ts sits 3,600 s before it (one
    // hour) and last_payout_ts sits 86,400 s before it (one day).
    TaiWorkerGlance(previewSummary(), WorkerWire.heldSettledSentence(WorkerRender.grouped(37_000L)))
}

@Preview(name = "glance · worker network differs", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceCrossNetworkPreview() = PreviewFrame {
    // This differs from the "mutinynet" default that every other summary uses, and from the
    // control status fixture.
    TaiWorkerGlance(previewSummary(workerNetwork = "bitcoin"), mismatch = WorkerModel.Mismatch("bitcoin", "mutinynet"))
}

@Preview(name = "glance · node refused", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceRefusedPreview() = PreviewFrame {
    // The summary carries the stored refusal code, stamped now, so it stands.
    TaiWorkerGlance(previewSummary(refusalCode = "exceeds_sweepable"))
}

@Preview(name = "glance · phone unreachable", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceUnreachablePreview() = PreviewFrame {
    TaiWorkerGlance(previewSummary(), state = WorkerModel.State.Unreachable)
}

@Preview(name = "glance · channel unknown (no telemetry)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceNodeUnknownPreview() = PreviewFrame {
    // This wallet's own node can't be seen, so the payout request waits for it.
    TaiWorkerGlance(previewSummary(), walletNodeUnknown = true)
}

@Preview(name = "glance · summary stale", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceStaleSummaryPreview() = PreviewFrame {
    // The mint was skipped on a stale summary. The summary itself is still the pinned frame.
    TaiWorkerGlance(previewSummary(), mintSkippedStale = true)
}

@Preview(name = "glance · won unpaid + churn", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceWonUnpaidPreview() = PreviewFrame {
    // The won-unpaid keys are written into the frame only when non-null. Every other preview
    // parses a frame that lacks them entirely, not one that holds them as null.
    TaiWorkerGlance(previewSummary(jobsWonUnpaid = 3, lastWonUnpaidBy = "churn"))
}

@Preview(name = "glance · today gross + net (churn + model spend)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceTodayPreview() = PreviewFrame {
    // The pinned frame's model spend is shown beside what was earned.
    TaiWorkerGlance(previewSummary())
}

// endregion

// region envelope — the wallet-overview row + content, plus the denial

@Preview(name = "wallet row · jar set", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeRowPreview() = PreviewFrame {
    // The cap is zero, the same as in the empty-row preview.
    val store = previewEnvelopeStore()
    EnvelopeSection(store.currentGrant(), store.remainingMsat(), onOpen = {})
}

@Preview(name = "wallet row · give tai a jar", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeRowEmptyPreview() = PreviewFrame {
    val store = EnvelopeStore(InMemoryWorkerSidecar(), { TS_NOW }, { ZoneId.systemDefault() })
    EnvelopeSection(store.currentGrant(), store.remainingMsat(), onOpen = {})
}

@Preview(name = "content · jar (tonic swipe lock)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopePreview() = PreviewFrame {
    TaiEnvelopeContent(store = previewEnvelopeStore())
}

@Preview(name = "content · restored baseline (no jar presets)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopePendingBaselinePreview() = PreviewFrame {
    // The grant stays, but with no baseline, so the envelope says it can't be spent from yet.
    TaiEnvelopeContent(store = previewEnvelopeStore(baseline = null))
}

@Preview(name = "content · no jar", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeEmptyPreview() = PreviewFrame {
    TaiEnvelopeContent(store = previewEnvelopeStore(granted = false))
}

@Preview(name = "content · denial dead-end (initiative line)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeDeniedPreview() = PreviewFrame {
    // The phone's lock refused the change, so the screen carries the denial note.
    TaiEnvelopeContent(store = previewEnvelopeStore(), noteText = EnvelopeStrings.AUTH_DENIED_TEXT)
}

// endregion
