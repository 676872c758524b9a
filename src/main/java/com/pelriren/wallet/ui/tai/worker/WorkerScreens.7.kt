/*
 * Renders tai's spending-envelope screen: the current standing of the grant, a form to set the
 * amount, purpose and renewal period, submit and revoke buttons, and the draw history. All data
 * arrives as parameters and every action leaves through callbacks, so the screen holds only the
 * unsubmitted form entries. The grant, remaining amount and history are read together: the drawn
 * total is derived from grant and remaining, and the per-kind split from grant and history. The
 * submit label is chosen from the grant and the current entries before any tap, and the confirming
 * flag disables both actions while one is in flight.
 */
package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelriren.money.sanitizedChatText
import com.pelriren.wallet.ui.tai.TaiWelcomeAllowance
import java.time.ZoneId

/** Orange for notices. */
private val NoticeOrange = Color(0xFFE8710A)
/**
 * The grant's amounts are given in sats (amountSats) and msat (amountMsat), while remainingMsat
 * and history rows are msat; the typed amount reaches onSubmit as the raw digit string, not
 * parsed.
 */
@Composable fun TaiEnvelopeScreen(
    grant: EnvelopeGrant?,
    remainingMsat: Long,
    history: List<EnvelopeSealRow>,
    confirming: Boolean,
    noteText: String?,
    onSubmit: (amountSats: String, period: EnvelopePeriod, purpose: String) -> Unit,
    onRevoke: () -> Unit,
    onBack: () -> Unit,
) {
    // Entries are remembered per grant so a recomposition never loses a
    // typed (but unsubmitted) amount; a new grant refills them.
    val sats = remember(grant) { mutableStateOf(grant?.amountSats?.toString().orEmpty()) }
    // Purpose starts empty when there is no grant.
    val purpose = remember(grant) { mutableStateOf(grant?.purpose.orEmpty()) }
    // With no grant the period chips start on PER_DAY.
    val period = remember(grant) { mutableStateOf(grant?.period ?: EnvelopePeriod.PER_DAY) }
    // Used so that the keyboard's Done action and the submit tap both drop focus and close the
    // keyboard.
    val focus = LocalFocusManager.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("Envelope", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Done") }
        }

        // The standing: what remains, the cap and its period.
        if (grant != null) {
            // Drawn is derived in msat below: a 21,000-sat cap is 21,000,000 msat, and with
            // 5,000,000 msat remaining the glance gets 16,000,000 drawn; if remaining exceeds the
            // cap, 0 is passed instead of a negative value.
            StatRow("Remaining", "${EnvelopeRender.sats(remainingMsat)} sats", null)
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // The cap line uses the grant's sats field directly, while the remaining line
                // above converts from msat.
                Footnote("of ${WorkerRender.grouped(grant.amountSats)} sats")
                Spacer(Modifier.weight(1f))
                Footnote(EnvelopeStrings.periodNote(grant.period))
            }
            // What has been drawn against the cap, at a glance; never below zero.
            Footnote(
                EnvelopeUsd.capGlance(
                    if (grant.amountMsat >= remainingMsat) grant.amountMsat - remainingMsat else 0L,
                    grant.amountMsat,
                ),
            )
            // Baseline-pending: granted, but tai cannot spend from it yet. Say so
            // rather than showing a silent full cap.
            if (grant.baselinePending) {
                // The testTag lets tests find this notice; it appears alongside the remaining
                // figure, which is still shown.
                Footnote(
                    "This envelope is set, but tai can't spend from it yet — this phone " +
                        "hasn't heard what tai's Mac has already spent, and starting the " +
                        "allowance without that would either give tai a second envelope or " +
                        "eat this one on old spending. It starts the moment the Mac answers.",
                    testTag = "tai-envelope-baseline-pending",
                )
            }
            // The drawn total by kind: model spend and hire fees are not the
            // same money. No hires, no line.
            val draws = EnvelopeMath.drawnByKindMsat(
                grant,
                history,
                ZoneId.systemDefault(),
                System.currentTimeMillis() / 1000,
            )
            // The split is computed from the grant and history with the device's time zone and the
            // current time in epoch seconds; the line appears only when the map holds a HIRE total
            // above zero. Example: MODEL 3,000, untagged 500 and HIRE 2,000 msat give a model
            // figure of 3,500 beside 2,000 hired.
            val hired = draws[EnvelopeDebitKind.HIRE]
            if (hired != null && hired > 0) {
                // Untagged rows (no kind) are counted with the model spend.
                Footnote(
                    EnvelopeStrings.drawnByKindLine(
                        modelMsat = EnvelopeMath.satAdd(
                            draws[EnvelopeDebitKind.MODEL] ?: 0,
                            draws[null] ?: 0,
                        ),
                        hiredMsat = hired,
                    ),
                    testTag = "tai-envelope-by-kind",
                )
            }
            // An empty purpose adds no footnote rather than a blank one.
            if (grant.purpose.isNotEmpty()) {
                Footnote(grant.purpose)
            }
        } else {
            // Shown instead of every standing line when there is no grant.
            Text(
                "tai has no spending envelope. Until you grant one, tai cannot spend " +
                    "anything — earning and answering work without it.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Welcome-allowance line, shown only when there is one to show.
        TaiWelcomeAllowance.envelopeLine(hasEnvelope = grant != null)?.let { line ->
            Text(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("tai-welcome-allowance-screen-line"),
            )
        }

        // Separates the standing above from the editing form below.
        HorizontalDivider()

        // Only digits are kept in the amount.
        OutlinedTextField(
            value = sats.value,
            onValueChange = { raw -> sats.value = raw.filter { it in '0'..'9' } },
            label = { Text("Sats") },
            placeholder = { Text("21000") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            modifier = Modifier.fillMaxWidth().semantics {
                // Screen readers announce this label instead of the visible "Sats" label.
                contentDescription = "Envelope amount in sats"
            },
        )
        // The purpose is kept as typed, with no filtering, and is sent unchanged with the submit.
        OutlinedTextField(
            value = purpose.value,
            onValueChange = { purpose.value = it },
            label = { Text("What is tai's envelope for") },
            placeholder = { Text("coffee and lunch money") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Renews" },
        ) {
            // One chip per period, in the enum's declared order; exactly one is selected because
            // selection compares against the single remembered period.
            EnvelopePeriod.entries.forEach { option ->
                FilterChip(
                    selected = period.value == option,
                    onClick = { period.value = option },
                    label = { Text(option.title) },
                )
            }
        }

        // The confirm knows which auth it will ask for, before it asks.
        val needsAuth = grant == null ||
            EnvelopeMath.changeRequiresAuth(
                grant,
                EnvelopeAmount.sats(sats.value) ?: grant.amountSats,
                period.value,
            )
        // Checked in order, so an in-flight confirm overrides everything. With no grant, needsAuth
        // is true by definition. Otherwise an amount that EnvelopeAmount.sats cannot read, such as
        // an empty field, falls back to the grant's own amount, so only the chosen period is
        // judged against the current grant.
        val label = when {
            confirming -> "Confirming…"
            grant == null -> "Grant with your phone's lock"
            needsAuth -> "Raise with your phone's lock"
            else -> "Reduce — no confirmation needed"
        }
        // Disabled while confirming so a second tap cannot send a duplicate submit; focus is
        // cleared before onSubmit runs.
        Button(
            onClick = {
                focus.clearFocus()
                onSubmit(
                    sats.value,
                    period.value,
                    purpose.value,
                )
            },
            enabled = !confirming,
            modifier = Modifier.fillMaxWidth().semantics {
                // Used as a stable handle in place of the visible label, which changes with state.
                contentDescription = "tai-envelope-submit"
            },
        ) { Text(label) }

        // The note is passed through sanitizedChatText before display, in orange and tagged for
        // tests.
        noteText?.let {
            Footnote(sanitizedChatText(it), NoticeOrange, "tai-envelope-note")
        }

        Footnote(
            "An envelope is a cap, not a key: tai may draw up to this many sats for the " +
                "purpose you name, and nothing more. It never opens the rest of your wallet.",
        )
        Footnote(
            "Granting or raising asks this phone's lock. Reducing or revoking is instant — " +
                "taking money off the table never needs permission.",
        )

        // Revoke appears only when there is a grant to revoke.
        if (grant != null) {
            HorizontalDivider()
            // It shares the confirming flag with submit, so neither action can start while one is
            // pending.
            OutlinedButton(
                onClick = onRevoke,
                enabled = !confirming,
                modifier = Modifier.semantics { contentDescription = "tai-envelope-revoke" },
            ) { Text("Revoke envelope") }
            Footnote(
                "Revoking is immediate: the very next draw is refused. The history below " +
                    "stays — revoking never erases what was drawn.",
            )
        }

        // Draw history: shown once there is a grant or anything drawn; nothing
        // drawn yet is said plainly.
        if (history.isNotEmpty() || grant != null) {
            HorizontalDivider()
            Text("History", style = MaterialTheme.typography.titleSmall)
            // Reached only when a grant exists with no rows, because the outer check needs a grant
            // or non-empty history.
            if (history.isEmpty()) {
                Footnote("Nothing drawn yet — tai hasn't spent from this envelope.")
            } else {
                // Rows are drawn in the order the list is given; this screen does not sort them.
                history.forEach { HistoryRow(it) }
            }
        }

        // Adds 4dp to the column's 12dp spacing before the footer line.
        Spacer(Modifier.padding(top = 4.dp))
        Text(
            "phone-local · a cap, not a key · every draw is recorded here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One draw-history row: amount, when, what tai bought, and why (REVERTED rows say why). */
@Composable
private fun HistoryRow(row: EnvelopeSealRow) {
    // The whole row carries the row's summary as its content description, so screen readers get
    // one description for the row.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = row.summary },
    ) {
        Row {
            Text(EnvelopeRender.sats(row.amountMsat) + " sats", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            // The time is formatted in the device's current zone, the same zone used for the
            // per-kind split above.
            Footnote(EnvelopeRender.when_(row.atEpoch, ZoneId.systemDefault()))
        }
        if (row.description.isNotEmpty()) {
            Footnote(row.description)
        }
        // Only REVERTED rows get the orange note; other effects show just the amount, time and
        // description.
        if (row.effect == EnvelopeSealEffect.REVERTED) {
            Footnote(EnvelopeStrings.SEAL_REVERTED_NOTE, color = NoticeOrange)
        }
    }
}
