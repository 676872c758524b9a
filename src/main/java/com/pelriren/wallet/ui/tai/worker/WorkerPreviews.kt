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

private fun previewSummary(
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
private fun previewStatus(
    state: String,
    sinceTs: Long? = TS_NOW - 7_200,
    error: String? = null,
    configError: String? = null,
): WorkerControlStatus = WorkerControlStatus.parse(
    """{"ok":${error == null},"error":${if (error == null) "null" else "\"$error\""},"state":"$state","pid":${if (state.startsWith("running")) 4242 else "null"},"since_ts":${sinceTs ?: "null"},"exit_code":null,"worker_config_present":${configError == null},"worker_config_error":${if (configError != null) "\"$configError\"" else "null"},"worker_network":"mutinynet","ledger_advanced_ts":${TS_NOW - 60}}""",
)!!

/** An envelope store on the fixed clock; when granted, a daily jar with one model-spend draw */
private fun previewEnvelopeStore(granted: Boolean = true): EnvelopeStore {
    // A pinned zone keeps the PER_DAY boundary for the draw the same on every machine that renders
    // the preview. The empty store at 166 has no draw, so it uses the system zone.
    val store = EnvelopeStore(InMemoryWorkerSidecar(), { TS_NOW }, { ZoneId.of("America/New_York") })
    if (granted) {
        // A zero baseline means the envelope's spend starts from nothing before the single draw
        // below.
        store.setGrant(
            EnvelopeUsd.DEFAULT_DAILY_SATS, EnvelopePeriod.PER_DAY, "overnight Hekte jobs",
            EnvelopeBaseline(spentUsdStored = 0.0, unpricedRefusals = 0L),
        )
        // One draw, so the granted jar renders with a nonzero spend.
        store.draw(120_000L, "tai's worker · model spend")
    }
    return store
}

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
fun TaiWorkerEarnStoppedPreview() = PreviewFrame { TaiWorkerEarnCard() }

@Preview(name = "earn · needs your node", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnNeedsFloorPreview() = MaterialTheme { TaiWorkerEarnCard() }

@Preview(name = "earn · start confirm + envelope", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnConfirmPreview() = PreviewFrame { TaiWorkerEarnCard() }

@Preview(name = "earn · node refused", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnRefusedPreview() = PreviewFrame { TaiWorkerEarnCard() }

@Preview(name = "earn · phone unreachable", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerEarnUnreachablePreview() = PreviewFrame { TaiWorkerEarnCard() }

// endregion

// region glance health pill

@Preview(name = "glance · earned + payout credited", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlancePreview() = PreviewFrame {
    // TS_NOW is also the glance's "now", so the summary's last_job_ts sits 3,600 s before it (one
    // hour) and last_payout_ts sits 86,400 s before it (one day).
    TaiWorkerGlance(previewSummary(), WorkerPayoutResult.Credited(37_000L, 0xAB12EFL), null, TS_NOW)
}

@Preview(name = "glance · worker network differs", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceCrossNetworkPreview() = PreviewFrame {
    // This differs from the "mutinynet" default that every other summary uses, and from the
    // control status fixture.
    TaiWorkerGlance(previewSummary(workerNetwork = "bitcoin"), null, null, TS_NOW)
}

@Preview(name = "glance · node refused", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceRefusedPreview() = PreviewFrame {
    // The summary carries no stored refusal code here. The refusal comes only from the payout
    // result.
    TaiWorkerGlance(previewSummary(), WorkerPayoutResult.Refused("channel_balance_insufficient", "need 47000 sats, have 12000 spendable"), null, TS_NOW)
}

@Preview(name = "glance · phone unreachable", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceUnreachablePreview() = PreviewFrame {
    TaiWorkerGlance(previewSummary(), WorkerPayoutResult.Unreachable("sidecar unreachable at 192.168.100.2 (drop — is it running?)"), null, TS_NOW)
}

@Preview(name = "glance · channel unknown (no telemetry)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceNodeUnknownPreview() = PreviewFrame {
    // With no payout result and no stale note, the glance has only the summary to show.
    TaiWorkerGlance(previewSummary(), null, null, TS_NOW)
}

@Preview(name = "glance · summary stale", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceStaleSummaryPreview() = PreviewFrame {
    // The third argument is the stale note. The summary itself is still the pinned frame.
    TaiWorkerGlance(previewSummary(), null, "summary endpoint unreachable (drop): timeout — showing last fetch", TS_NOW)
}

@Preview(name = "glance · won unpaid + churn", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceWonUnpaidPreview() = PreviewFrame {
    // The won-unpaid keys are written into the frame only when non-null. Every other preview
    // parses a frame that lacks them entirely, not one that holds them as null.
    TaiWorkerGlance(previewSummary(jobsWonUnpaid = 3, lastWonUnpaidBy = "churn"), null, null, TS_NOW)
}

@Preview(name = "glance · today gross + net (churn + model spend)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiWorkerGlanceTodayPreview() = PreviewFrame {
    // Net is 3.35 USD below gross.
    TaiWorkerGlance(previewSummary(), null, null, TS_NOW, todayGrossUsd = 5.20, todayNetUsd = 1.85)
}

// endregion

// region envelope — the wallet-overview row + content, plus the denial

@Preview(name = "wallet row · jar set", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeRowPreview() = PreviewFrame {
    // The cap is zero, the same as in the empty-row preview.
    TaiEnvelopeRowSection(EnvelopeGate.Jar(previewEnvelopeStore().view()), perRequestCapSats = 0, onOpen = {})
}

@Preview(name = "wallet row · give tai a jar", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeRowEmptyPreview() = PreviewFrame {
    TaiEnvelopeRowSection(
        EnvelopeGate.Jar(EnvelopeStore(InMemoryWorkerSidecar(), { TS_NOW }, { ZoneId.systemDefault() }).view()),
        perRequestCapSats = 0,
        onOpen = {},
    )
}

@Preview(name = "content · jar (tonic swipe lock)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopePreview() = PreviewFrame {
    // The pricing is stamped with the same clock as nowEpochSec, so its age here is zero seconds.
    TaiEnvelopeContent(
        store = previewEnvelopeStore(), pricing = PricingState.Ready(60_000.0, TS_NOW),
        nowEpochSec = TS_NOW, slideReset = 0,
        onSetGrant = { _, _ -> }, onRevoke = {}, onUnlock = {},
        onRequest = { _, _, _ -> }, onDismissDenial = {},
    )
}

@Preview(name = "content · restored baseline (no jar presets)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopePendingBaselinePreview() = PreviewFrame {
    // The grant and draw stay, but the baseline becomes a default-constructed EnvelopeBaseline.
    // This pairs with pricing still fetching.
    TaiEnvelopeContent(
        store = previewEnvelopeStore().copy(baseline = EnvelopeBaseline()), pricing = PricingState.Fetching,
        nowEpochSec = TS_NOW, slideReset = 0,
        onSetGrant = { _, _ -> }, onRevoke = {}, onUnlock = {},
        onRequest = { _, _, _ -> }, onDismissDenial = {},
    )
}

@Preview(name = "content · no jar", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeEmptyPreview() = PreviewFrame {
    TaiEnvelopeContent(
        store = previewEnvelopeStore(granted = false), pricing = PricingState.Fetching,
        nowEpochSec = TS_NOW, slideReset = 0,
        onSetGrant = { _, _ -> }, onRevoke = {}, onUnlock = {},
        onRequest = { _, _, _ -> }, onDismissDenial = {},
    )
}

@Preview(name = "content · denial dead-end (initiative line)", showSystemUi = true, widthDp = 320, heightDp = 800)
@Composable
fun TaiEnvelopeDeniedPreview() = PreviewFrame {
    // recordRefusal returns the store that is rendered. The refusal is stamped at nowEpochSec, so
    // it reads as having just happened.
    TaiEnvelopeContent(
        store = previewEnvelopeStore().recordRefusal(TS_NOW), pricing = PricingState.Fetching,
        nowEpochSec = TS_NOW, slideReset = 0,
        onSetGrant = { _, _ -> }, onRevoke = {}, onUnlock = {},
        onRequest = { _, _, _ -> }, onDismissDenial = {},
    )
}

// endregion
