package com.pelriren.wallet.ui.seedwelcome

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelriren.money.midTruncated
import com.pelriren.money.satsFormatted
import java.util.Locale

private val SettledGreen = Color(0xFF1E8E3E)

private val CalmAmber = Color(0xFFE8710A)

/**
 * This shows exactly one SweepConfirmPhase at a time. The callbacks default to no-ops, so a caller
 * that omits one gets buttons that do nothing.
 */
@Composable
fun SweepConfirmScreen(
    state: SweepConfirmUiState,
    onConfirm: () -> Unit = {},
    onTryAgain: () -> Unit = {},
    onDone: () -> Unit = {},
    locale: Locale = Locale.getDefault(),
) {
    // Back is swallowed while the sweep is being signed and broadcast.
    BackHandler(enabled = state.phase is SweepConfirmPhase.Sweeping) {}
    // Scroll is applied before padding, so the top inset scrolls away with the content instead of
    // staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "CONFIRM SWEEP",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
        )
        when (val phase = state.phase) {
            is SweepConfirmPhase.Quoting -> {
                CircularProgressIndicator()
                Footnote("sizing the sweep\u2026")
            }
            is SweepConfirmPhase.Reviewing -> {
                val quote = state.quote
                // This is computed before the null check because both branches use it. It takes a
                // possibly null quote, and when no quote is present its text takes priority over
                // the generic retry message.
                val blockedHint = sweepConfirmBlockedHint(quote)
                // This banner only ever appears in the Reviewing phase, above whichever figures
                // follow, so the new numbers are not mistaken for the ones first reviewed.
                if (state.requotedAfterRefusal) {
                    Text(
                        "the chain moved while you were reviewing \u2014 nothing was signed, and these are fresh figures",
                        modifier = Modifier.padding(horizontal = 24.dp),
                        color = CalmAmber,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (quote != null) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "${satsFormatted(quote.receivesSats, locale)} sats",
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Text(
                            "arrives in this wallet",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Footnote("moving ${satsFormatted(quote.totalSats, locale)} sats from ${quote.utxoCount} coins")
                        Text(
                            "mining fee ${satsFormatted(quote.feeSats, locale)} sats \u00b7 ${state.satPerVb} sat/vB",
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                        )
                        // Locked coins get a note only when at least one is present. Their sats
                        // are listed separately from the amount that arrives.
                        if (quote.immatureCount > 0) {
                            Footnote(
                                "${satsFormatted(quote.immatureSats, locale)} sats are freshly mined and still locked \u2014 the network frees mined coins after 100 blocks; sweep again later for those.",
                                modifier = Modifier.padding(horizontal = 24.dp),
                            )
                        }
                        Caption("to your pelriren address")
                        CopyableCodeBlock(
                            state.destination,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                    if (blockedHint != null) {
                        Footnote(
                            blockedHint,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                    // Confirm is enabled only while there is no blocked hint, so a quote that is
                    // present but unusable can still be shown without being signable.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.dp),
                        enabled = blockedHint == null,
                    ) {
                        Text("confirm sweep")
                    }
                    Caption("Signed on this phone with the keys you pasted \u2014 they never leave it.")
                } else {
                    // With no quote there is nothing to confirm, so the only way forward is a
                    // retry for fresh figures.
                    Footnote(
                        blockedHint ?: "the sweep's figures aren't here to confirm \u2014 try again for a fresh quote",
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                    TextButton(onClick = onTryAgain) {
                        Text("try again")
                    }
                }
            }
            is SweepConfirmPhase.Sweeping -> {
                CircularProgressIndicator()
                Footnote("signing and broadcasting\u2026")
            }
            is SweepConfirmPhase.Swept -> {
                Text(
                    "sweep sent",
                    color = SettledGreen,
                    fontWeight = FontWeight.Medium,
                )
                Footnote(
                    "It appears in your activity as a receive once the network confirms \u2014 minutes to hours, like any on-chain payment.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // The shown text is shortened, but the full txid is passed alongside it so the
                // copied value is complete.
                CopyableFingerprint(midTruncated(phase.txid), phase.txid)
                Button(onClick = onDone) {
                    Text("done")
                }
            }
            is SweepConfirmPhase.Failed -> {
                Text(
                    "the sweep didn't go through",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    phase.reason,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                Footnote("Nothing moved \u2014 the coins sit exactly where they were.")
                TextButton(onClick = onTryAgain) {
                    Text("try again")
                }
            }
        }
        // A blank footnote after the phase content adds one more spacedBy gap at the bottom of the
        // scroll area.
        Footnote(" ")
    }
}
