/*
 * Supplies fixed preview states for the worker screen's earn section, glance section, envelope
 * section and full envelope screen. Each getter returns a composable lambda with every callback
 * set to a no-op. Status and summary data come from previewStatus and previewSummary, and each
 * entry overrides only the arguments that set it apart. The envelope entries build an
 * EnvelopeStore and read its grant, remaining msat and ledger before rendering. No state is shared
 * between entries, except that surfaceWithEarnSection reads earnSectionColumn.
 */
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
     * earn preview that passes a network mismatch; the others pass null.
     */
    @get:Composable
    val earnSectionRunning: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                state = WorkerControlModel.State.Loaded(previewStatus("running")),
                refusalSentence = null,
                confirming = false,
                busy = false,
                networkMismatch = "bitcoin" to "mutinynet",
                onRequested = {},
                onConfirm = {},
                onCancel = {},
            )
        }

    /**
     * Passes sinceTs = null with the stopped state, overriding whatever previewStatus uses by
     * default. The busy, column and message entries start from this same stopped status, so a
     * difference in their rendering comes from their own arguments and not from the status.
     */
    @get:Composable
    val earnSectionStopped: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                state = WorkerControlModel.State.Loaded(previewStatus("stopped", sinceTs = null)),
                refusalSentence = null,
                confirming = false,
                busy = false,
                networkMismatch = null,
                onRequested = {},
                onConfirm = {},
                onCancel = {},
            )
        }

    /**
     * The modifier order matters. fillMaxSize sizes the column to the preview, and verticalScroll
     * wraps the content. Padding comes after verticalScroll, so it sits inside the scrolled
     * content and moves with it instead of staying fixed at the viewport edge. Arrangement.Top and
     * Alignment.Start are already Column's defaults, so naming them does not change the layout.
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
                // The arguments are the same as in earnSectionStopped. Any visual difference
                // between the two previews therefore comes only from the padded, scrolling column
                // around this call.
                WorkerEarnSection(
                    state = WorkerControlModel.State.Loaded(previewStatus("stopped", sinceTs = null)),
                    refusalSentence = null,
                    confirming = false,
                    busy = false,
                    networkMismatch = null,
                    onRequested = {},
                    onConfirm = {},
                    onCancel = {},
                )
            }
        }

    /**
     * Reads earnSectionColumn and hands its lambda to Surface as the content. The Material 3
     * Surface paints its default surface colour behind the column and sets the content colour for
     * the text inside it. This shows the section on a themed background instead of on a bare
     * canvas.
     */
    @get:Composable
    val surfaceWithEarnSection: @Composable () -> Unit
        get() = {
            Surface(
                content = earnSectionColumn,
            )
        }

    /**
     * Differs from earnSectionStopped only in busy, which isolates the busy rendering.
     */
    @get:Composable
    val earnSectionBusy: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                state = WorkerControlModel.State.Loaded(previewStatus("stopped", sinceTs = null)),
                refusalSentence = null,
                confirming = false,
                busy = true,
                networkMismatch = null,
                onRequested = {},
                onConfirm = {},
                onCancel = {},
            )
        }

    /**
     * refusalSentence repeats the status error word for word, while the config note differs.
     * This shows the layout when the same text arrives through two inputs.
     */
    @get:Composable
    val earnSectionWithMessage: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                state =
                    WorkerControlModel.State.Loaded(
                        previewStatus(
                            state = "stopped",
                            sinceTs = null,
                            error = "the worker config at /Users/dev/.pelriren/worker-config.toml is absent — nothing was started",
                            configError = "no worker config at /Users/dev/.pelriren/worker-config.toml",
                        ),
                    ),
                refusalSentence = "the worker config at /Users/dev/.pelriren/worker-config.toml is absent — nothing was started",
                confirming = false,
                busy = false,
                networkMismatch = null,
                onRequested = {},
                onConfirm = {},
                onCancel = {},
            )
        }

    /**
     * Unreachable is passed as a state object with no status attached, so previewStatus is not
     * called here. Every other argument matches the stopped entries, so only the unreachable
     * rendering of the section differs from them.
     */
    @get:Composable
    val earnSectionUnreachable: @Composable () -> Unit
        get() = {
            WorkerEarnSection(
                state = WorkerControlModel.State.Unreachable,
                refusalSentence = null,
                confirming = false,
                busy = false,
                networkMismatch = null,
                onRequested = {},
                onConfirm = {},
                onCancel = {},
            )
        }

    /**
     * Baseline glance: loaded summary, no mismatch and every flag false.
     */
    @get:Composable
    val glanceSectionLoaded: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state = WorkerModel.State.Loaded(previewSummary()),
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = false,
            )
        }

    /**
     * The summary's network matches the mismatch's worker side, regtest, while the wallet side is
     * mutinynet. viaRelay is true here too, so the mismatch and relay lines render together.
     */
    @get:Composable
    val glanceSectionRegtestMismatch: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state = WorkerModel.State.Loaded(previewSummary(workerNetwork = "regtest")),
                sideNote = null,
                networkMismatch = WorkerModel.Mismatch(workerNetwork = "regtest", walletNetwork = "mutinynet"),
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = true,
            )
        }

    /**
     * Loaded summary whose standing payout refusal is below_min_payout.
     */
    @get:Composable
    val glanceSectionBelowMinPayout: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state =
                    WorkerModel.State.Loaded(
                        previewSummary(refusalCode = "below_min_payout"),
                    ),
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = false,
            )
        }

    /**
     * Keeps the same null side note, null mismatches and all-false flags as glanceSectionLoaded.
     * Only the state changes, to Unreachable, which carries no summary. This shows how the glance
     * section looks when no worker data can be read.
     */
    @get:Composable
    val glanceSectionUnreachable: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state = WorkerModel.State.Unreachable,
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = false,
            )
        }

    /**
     * Same as glanceSectionLoaded except bindingLost, so one flag is shown at a time.
     */
    @get:Composable
    val glanceSectionSecondFlag: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state = WorkerModel.State.Loaded(previewSummary()),
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = true,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = false,
            )
        }

    /**
     * Same as glanceSectionLoaded except walletNodeUnknown.
     */
    @get:Composable
    val glanceSectionThirdFlag: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state = WorkerModel.State.Loaded(previewSummary()),
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = true,
                mintSkippedStale = false,
                viaRelay = false,
            )
        }

    /**
     * 77 jobs won but unpaid, the last for want of a route (node_no_route).
     */
    @get:Composable
    val glanceSectionWithRoute: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state =
                    WorkerModel.State.Loaded(
                        previewSummary(
                            jobsWonUnpaid = 77L,
                            lastWonUnpaidBy = "node_no_route",
                        ),
                    ),
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = false,
            )
        }

    /**
     * Only the two counts change from the defaults: 3 jobs failed and 12 auctions lost.
     */
    @get:Composable
    val glanceSectionPayoutCount: @Composable () -> Unit
        get() = {
            WorkerGlanceSection(
                state =
                    WorkerModel.State.Loaded(
                        previewSummary(
                            jobsFailed = 3L,
                            offersLost = 12L,
                        ),
                    ),
                sideNote = null,
                networkMismatch = null,
                bindingMismatch = null,
                bindingLost = false,
                walletNodeUnknown = false,
                mintSkippedStale = false,
                viaRelay = false,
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
                onOpen = {},
            )
            WorkerIdentityRow("2a".repeat(32), null)
        }

    /**
     * Builds no store. It passes a null grant with zero remaining msat directly. The identity row
     * gets the same arguments as in envelopeSectionWithIdentity: a 64-character string made from
     * "2a" repeated 32 times, and null. Because of that, the two previews differ only in the
     * envelope section above the row.
     */
    @get:Composable
    val envelopeSectionEmpty: @Composable () -> Unit
        get() = {
            EnvelopeSection(
                grant = null,
                remainingMsat = 0,
                onOpen = {},
            )
            WorkerIdentityRow("2a".repeat(32), null)
        }

    /**
     * Reads the grant, the remaining msat and the ledger from one store, so all three describe the
     * same envelope. asReversed returns a reversed view over the ledger list rather than a sorted
     * copy. The screen therefore gets the history in the reverse of the order the store keeps it.
     * confirming is false and noteText is null, so the screen shows neither a confirmation step
     * nor a note.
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
                history = ledger,
                confirming = false,
                noteText = null,
                onSubmit = { _, _, _ -> },
                onRevoke = {},
                onBack = {},
            )
        }

    /**
     * setGrant must run before the three reads. If currentGrant, remainingMsat and ledger were
     * read first, they would show the store's state before any grant. The grant uses
     * EnvelopeUsd.DEFAULT_DAILY_SATS per day, the same value that defaultDailySatsLabel shows as
     * the amount hint. It passes a purpose text and null as the last argument. The history is
     * reversed the same way as in envelopeScreenWithLedger.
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
                history = ledger,
                confirming = false,
                noteText = null,
                onSubmit = { _, _, _ -> },
                onRevoke = {},
                onBack = {},
            )
        }

    /**
     * Builds no store. It passes a null grant, zero remaining msat and an empty history, with no
     * note. It is the baseline that envelopeScreenPinError changes by a single argument, so it
     * shows the empty screen with nothing to display.
     */
    @get:Composable
    val envelopeScreenEmpty: @Composable () -> Unit
        get() = {
            TaiEnvelopeScreen(
                grant = null,
                remainingMsat = 0,
                history = emptyList(),
                confirming = false,
                noteText = null,
                onSubmit = { _, _, _ -> },
                onRevoke = {},
                onBack = {},
            )
        }

    /**
     * Same as envelopeScreenEmpty except noteText, so the error text shows with no grant
     * present.
     */
    @get:Composable
    val envelopeScreenPinError: @Composable () -> Unit
        get() = {
            TaiEnvelopeScreen(
                grant = null,
                remainingMsat = 0,
                history = emptyList(),
                confirming = false,
                noteText = "the envelope didn't change — this phone's lock didn't confirm it's you. Nothing was granted; try again.",
                onSubmit = { _, _, _ -> },
                onRevoke = {},
                onBack = {},
            )
        }
}
