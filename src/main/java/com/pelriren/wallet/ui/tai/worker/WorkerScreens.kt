/*
 * Builds the worker part of the wallet screen from one WorkerSurface. It collects the surface's
 * control, worker, envelope and identity flows as lifecycle-aware state and reloads them whenever
 * the companion link changes. It then lays out the envelope, hire, earn, glance and identity
 * sections in one column. The earn, glance and identity sections need a non-null link.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.ui.tai.TaiCompanionLink

/**
 * The lambdas are wrapped in remember, keyed on surface.control or surface, so child sections get
 * the same function instance on each recomposition until that key changes.
 */
@Composable
fun WorkerSection(
    surface: WorkerSurface,
    link: TaiCompanionLink?,
    onOpenEnvelope: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values pause while the screen is in the background.
    val control by surface.control.state.collectAsStateWithLifecycle()
    val refusal by surface.control.refusalSentence.collectAsStateWithLifecycle()
    val confirmingStart by surface.control.confirmingStart.collectAsStateWithLifecycle()
    val busy by surface.control.busy.collectAsStateWithLifecycle()
    val worker by surface.worker.state.collectAsStateWithLifecycle()
    val sideNote by surface.worker.sideNote.collectAsStateWithLifecycle()
    // mint holds the worker's network mismatch and goes only to the glance section. The earn
    // section gets surface.control.networkMismatch as the property itself, without collecting it
    // here.
    val mint by surface.worker.networkMismatch.collectAsStateWithLifecycle()
    val mismatch by surface.worker.bindingMismatch.collectAsStateWithLifecycle()
    val bindingLost by surface.worker.bindingLost.collectAsStateWithLifecycle()
    val walletNodeUnknown by surface.worker.walletNodeUnknown.collectAsStateWithLifecycle()
    val bindingUndeclared by surface.worker.bindingUndeclared.collectAsStateWithLifecycle()
    val rebind by surface.worker.rebind.collectAsStateWithLifecycle()
    val earningOpen by surface.worker.earningOpen.collectAsStateWithLifecycle()
    val mintSkippedStale by surface.worker.mintSkippedStale.collectAsStateWithLifecycle()
    val viaRelay by surface.worker.viaRelay.collectAsStateWithLifecycle()
    val grant by surface.envelope.grant.collectAsStateWithLifecycle()
    val remaining by surface.envelope.remainingMsat.collectAsStateWithLifecycle()
    val identity by surface.identity.blob.collectAsStateWithLifecycle()

    // Refresh on entry and whenever the companion link changes.
    val shellKey = link?.companionId
    // The key is the companion id, not the link object. Switching from companion A to B cancels
    // the running block and starts it again. Losing the link changes the key to null, which also
    // starts a reload.
    LaunchedEffect(shellKey) {
        surface.envelope.load()
        surface.control.refresh()
        // The three reloads run one after another in this coroutine, starting with the envelope.
        surface.worker.refresh()
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The envelope section is always shown, even when there is no link.
        EnvelopeSection(grant, remaining, onOpenEnvelope)
        // The hire lane is shown only when the surface has one.
        surface.hire?.let { HireLaneSection(it) }
        // With a null link, only the envelope and hire sections render.
        link?.let {
            // paidOnce gets a summary only when the worker state is Loaded. In any other state it
            // gets null.
            WorkerEarnSection(
                control = control,
                refusalSentence = refusal,
                confirmingStart = confirmingStart,
                busy = busy,
                networkMismatch = surface.control.networkMismatch,
                onRequest = remember(surface.control) { surface.control::requested },
                onConfirmStart = remember(surface.control) { surface.control::confirmStart },
                onCancelStart = remember(surface.control) { surface.control::cancelStart },
                paidOnce = WorkerEarnCopy.paidOnce((worker as? WorkerModel.State.Loaded)?.summary),
            )
            // What the node is doing now, plus the rebind and earning set-up controls.
            WorkerGlanceSection(
                state = worker,
                sideNote = sideNote,
                networkMismatch = mint,
                bindingMismatch = mismatch,
                bindingLost = bindingLost,
                walletNodeUnknown = walletNodeUnknown,
                mintSkippedStale = mintSkippedStale,
                viaRelay = viaRelay,
                bindingUndeclared = bindingUndeclared,
                rebind = rebind,
                onRebindPayout = remember(surface) { { surface.worker.rebindPayout() } },
                earningOpen = earningOpen,
                onSetUpEarning = remember(surface) { { surface.worker.setUpEarning() } },
            )
            // The delivered worker pubkey; falls back to the current identity until the blob arrives.
            val blob = identity ?: surface.identity.current()
            // Two refusals are shown here: one carried by the blob and the identity's separate
            // loadRefusal.
            WorkerIdentityRow(
                deliveredPubkey = blob.deliveredPubkey,
                refusalSentence = blob.refusalSentence,
                loadRefusal = surface.identity.loadRefusal,
            )
        }
    }
}

/**
 * Fully opaque ARGB colour for notices.
 */
private val NoticeOrange = Color(0xFFE8710A)

/**
 * Fully opaque ARGB colour for arrival states.
 */
private val ArrivedGreen = Color(0xFF1E8E3E)
