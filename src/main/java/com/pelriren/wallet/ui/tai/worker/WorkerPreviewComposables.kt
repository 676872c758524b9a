package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/**
 * Preview content for the Worker screen's earn, glance and envelope sections. Each entry pins
 * one state of the surface (loaded, busy, error, unreachable, empty).
 */
object WorkerPreviewComposables {
    /**
     * Each getter returns a new lambda on every read, so previews share no state. This is the only
     * earn preview that passes networkLooksMainnet; the others take the parameter's default.
     */
    @get:Composable
    val earnSectionRunning: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                control = WorkerControlModel.State.Loaded(previewStatus("running")),
                controlMessage = null,
                controlBusy = false,
                cryptoBusy = false,
                flagInFlight = null,
                onNudge = {},
                onTurnOn = {},
                onFlag = {},
                networkLooksMainnet = true,
            )
        }

    /**
     * Stopped with no start value, so the section has no run start to show.
     */
    @get:Composable
    val earnSectionStopped: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                control = WorkerControlModel.State.Loaded(previewStatus("stopped", started = null)),
                controlMessage = null,
                controlBusy = false,
                cryptoBusy = false,
                flagInFlight = null,
                onNudge = {},
                onTurnOn = {},
                onFlag = {},
            )
        }

    /**
     * Int.MAX_VALUE is an initial offset past any real extent rather than a measured one, so the
     * column opens at the bottom whatever height the section lays out to.
     */
    @get:Composable
    val earnSectionColumn: @Composable () -> Unit
        get() = {
            // Starts scrolled to the end so the bottom of the section is visible.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState(Int.MAX_VALUE))
                        .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Same stopped status as earnSectionStopped, wrapped in the scrolling column.
                WorkerEarnSection(
                    control = WorkerControlModel.State.Loaded(previewStatus("stopped", started = null)),
                    controlMessage = null,
                    controlBusy = false,
                    cryptoBusy = false,
                    flagInFlight = null,
                    onNudge = {},
                    onTurnOn = {},
                    onFlag = {},
                )
            }
        }

    /**
     * Reads earnSectionColumn on each composition and hosts it in a Surface, so the scrolled
     * section is drawn on a themed background.
     */
    @get:Composable
    val surfaceWithEarnSection: @Composable () -> Unit
        get() = {
            Surface(
                content = earnSectionColumn,
            )
        }

    /**
     * Differs from earnSectionStopped only in controlBusy, which isolates the busy rendering.
     */
    @get:Composable
    val earnSectionBusy: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                control = WorkerControlModel.State.Loaded(previewStatus("stopped", started = null)),
                controlMessage = null,
                controlBusy = true,
                cryptoBusy = false,
                flagInFlight = null,
                onNudge = {},
                onTurnOn = {},
                onFlag = {},
            )
        }

    /**
     * controlMessage repeats the status error word for word, while the status message differs.
     * This shows the layout when the same text arrives through two inputs.
     */
    @get:Composable
    val earnSectionWithMessage: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                control =
                    WorkerControlModel.State.Loaded(
                        previewStatus(
                            state = "stopped",
                            started = null,
                            error = "the worker config at /Users/dev/.pelriren/worker-config.toml is absent — nothing was started",
                            message = "no worker config at /Users/dev/.pelriren/worker-config.toml",
                        ),
                    ),
                controlMessage = "the worker config at /Users/dev/.pelriren/worker-config.toml is absent — nothing was started",
                controlBusy = false,
                cryptoBusy = false,
                flagInFlight = null,
                onNudge = {},
                onTurnOn = {},
                onFlag = {},
            )
        }

    /**
     * Unreachable carries no status, so the section renders with no control data at all.
     */
    @get:Composable
    val earnSectionUnreachable: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                control = WorkerControlModel.State.Unreachable,
                controlMessage = null,
                controlBusy = false,
                cryptoBusy = false,
                flagInFlight = null,
                onNudge = {},
                onTurnOn = {},
                onFlag = {},
            )
        }

    /**
     * Baseline glance: loaded summary, no mismatch, no signature and every flag false.
     */
    @get:Composable
    val glanceSectionLoaded: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary = WorkerModel.State.Loaded(previewSummary()),
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = false,
                workerSignBusy = false,
            )
        }

    /**
     * The summary's network matches the mismatch's backend side, regtest, while the device side is
     * mutinynet. workerSignBusy is true here too, so the mismatch and busy states render together.
     */
    @get:Composable
    val glanceSectionRegtestMismatch: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary = WorkerModel.State.Loaded(previewSummary(network = "regtest")),
                policyRefusalReason = null,
                mismatch = WorkerModel.Mismatch(backend = "regtest", device = "mutinynet"),
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = false,
                workerSignBusy = true,
            )
        }

    /**
     * Loaded summary whose place outcome is below_min_payout.
     */
    @get:Composable
    val glanceSectionBelowMinPayout: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary =
                    WorkerModel.State.Loaded(
                        previewSummary(placeOutcome = "below_min_payout"),
                    ),
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = false,
                workerSignBusy = false,
            )
        }

    @get:Composable
    val glanceSectionUnreachable: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary = WorkerModel.State.Unreachable,
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = false,
                workerSignBusy = false,
            )
        }

    /**
     * Same as glanceSectionLoaded except policyVerified, so one flag is shown at a time.
     */
    @get:Composable
    val glanceSectionSecondFlag: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary = WorkerModel.State.Loaded(previewSummary()),
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = true,
                governanceVerified = false,
                workerSignBusy = false,
            )
        }

    /**
     * Same as glanceSectionLoaded except governanceVerified.
     */
    @get:Composable
    val glanceSectionThirdFlag: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary = WorkerModel.State.Loaded(previewSummary()),
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = true,
                workerSignBusy = false,
            )
        }

    /**
     * onchainCounted (77) and onchainSats (12) hold different values, so each figure can be told
     * apart on screen. The lightning outcome is set to node_no_route.
     */
    @get:Composable
    val glanceSectionWithRoute: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary =
                    WorkerModel.State.Loaded(
                        previewSummary(
                            lightningSats = 80L,
                            onchainSats = 12L,
                            onchainCounted = 77L,
                            lastLightningOutcome = "node_no_route",
                        ),
                    ),
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = false,
                workerSignBusy = false,
            )
        }

    /**
     * Only the two sat totals change from the defaults: 3 over lightning and 12 on-chain.
     */
    @get:Composable
    val glanceSectionPayoutCount: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                summary =
                    WorkerModel.State.Loaded(
                        previewSummary(
                            lightningSats = 3L,
                            onchainSats = 12L,
                        ),
                    ),
                policyRefusalReason = null,
                mismatch = null,
                policySignature = null,
                policyCosignBusy = false,
                policyVerified = false,
                governanceVerified = false,
                workerSignBusy = false,
            )
        }

    /** Envelope section with an active grant, followed by the identity row. */
    @get:Composable
    val envelopeSectionWithIdentity: @Composable () -> Unit
        get() = {
            val envelope = previewEnvelopeStore()
            EnvelopeSection(
                grant = envelope.currentGrant(),
                remainingMsat = envelope.remainingMsat(),
                onRequest = {},
            )
            WorkerIdentityRow("2a".repeat(32), null)
        }

    /**
     * No grant and zero remaining. The identity row still takes the same 64-character key as the
     * populated preview.
     */
    @get:Composable
    val envelopeSectionEmpty: @Composable () -> Unit
        get() = {
            EnvelopeSection(
                grant = null,
                remainingMsat = 0,
                onRequest = {},
            )
            WorkerIdentityRow("2a".repeat(32), null)
        }

    /**
     * asReversed returns a reversed view of the ledger rather than a copy, so the screen lists
     * entries in the opposite order to the store's.
     */
    @get:Composable
    val envelopeScreenWithLedger: @Composable () -> Unit
        get() = {
            val envelope = previewEnvelopeStore()
            val grant = envelope.currentGrant()
            val remaining = envelope.remainingMsat()
            val ledger = envelope.ledger().asReversed()
            TaiEnvelopeScreen(
                grant = grant,
                remainingMsat = remaining,
                ledger = ledger,
                turnOnBusy = false,
                turnOnError = null,
                onTurnOn = { _, _, _ -> },
                onRevoke = {},
                onTopUp = {},
            )
        }

    /**
     * The store is built inside the lambda without remember, so every recomposition rebuilds it
     * and calls setGrant again. The fixed clock and zone keep the rebuilt grant, remaining amount
     * and ledger identical each time. setGrant must run before the three reads below, or they see
     * an empty store.
     */
    @get:Composable
    val envelopeScreenSetUp: @Composable () -> Unit
        get() = {
            // A freshly set-up envelope on a fixed clock and zone, so the preview is stable.
            val envelope = EnvelopeStore(InMemoryWorkerSidecar(), { 1_787_500_800L }, { ZoneId.of("America/New_York") })
            envelope.setGrant(EnvelopeUsd.DEFAULT_DAILY_SATS, EnvelopePeriod.PER_DAY, "overnight Hekte jobs", null)
            val grant = envelope.currentGrant()
            val remaining = envelope.remainingMsat()
            val ledger = envelope.ledger().asReversed()
            TaiEnvelopeScreen(
                grant = grant,
                remainingMsat = remaining,
                ledger = ledger,
                turnOnBusy = false,
                turnOnError = null,
                onTurnOn = { _, _, _ -> },
                onRevoke = {},
                onTopUp = {},
            )
        }

    /**
     * Null grant, zero remaining, empty ledger and no error: the screen before any envelope
     * exists.
     */
    @get:Composable
    val envelopeScreenEmpty: @Composable () -> Unit
        get() = {
            TaiEnvelopeScreen(
                grant = null,
                remainingMsat = 0,
                ledger = emptyList(),
                turnOnBusy = false,
                turnOnError = null,
                onTurnOn = { _, _, _ -> },
                onRevoke = {},
                onTopUp = {},
            )
        }

    /**
     * Same as envelopeScreenEmpty except turnOnError, so the error text shows with no grant
     * present.
     */
    @get:Composable
    val envelopeScreenPinError: @Composable () -> Unit
        get() = {
            TaiEnvelopeScreen(
                grant = null,
                remainingMsat = 0,
                ledger = emptyList(),
                turnOnBusy = false,
                turnOnError = "the envelope didn't change — this phone's lock didn't confirm it's you. Nothing was granted; try again.",
                onTurnOn = { _, _, _ -> },
                onRevoke = {},
                onTopUp = {},
            )
        }
}
