package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.pelriren.money.satsFormatted
import java.util.Locale

private val SettledGreen = Color(0xFF1E8E3E)
private val CalmAmber = Color(0xFFE8710A)

/**
 * The seed welcome shown after a restore: the read-only look at where these
 * words held money, and an offer to sweep it into this wallet.
 */
@Composable
fun SeedWelcomeScreen(
    state: SeedWelcomeUiState,
    onRetry: () -> Unit = {},
    onFinish: () -> Unit = {},
    onSweep: () -> Unit = {},
    locale: Locale = Locale.getDefault(),
) {
    // Scrolling keeps long path and history lists and the closing footnotes reachable on short
    // screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Binding the phase lets each branch read its own fields after the smart cast, such as why
        // on Failed and foundFamilies on TimedOut.
        when (val phase = state.phase) {
            is SeedWelcomePhase.Scanning -> {
                Spacer(Modifier.height(56.dp))
                CircularProgressIndicator()
                Text("Checking your words' history", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                Footnote(
                    "Looking where every wallet keeps money — the four standard layouts other wallets use. Read-only: nothing moves without you.",
                    Modifier.padding(horizontal = 32.dp),
                )
                // A visible escape, even mid-scan.
                TextButton(onClick = onFinish) { Text("Not now") }
            }
            is SeedWelcomePhase.Failed -> {
                Spacer(Modifier.height(36.dp))
                // Failed and TimedOut both open with the restore's success, since only the
                // read-only scan stopped.
                Text("Your wallet is restored", color = SettledGreen)
                Footnote(
                    "Only the look-around couldn't finish — the read-only scan that checks where other wallets kept these words' money. Your wallet itself is fine.",
                    Modifier.padding(horizontal = 16.dp),
                )
                Text(phase.why, color = CalmAmber, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
                Button(onClick = onRetry) { Text("Try again") }
                TextButton(onClick = onFinish) { Text("Continue to my wallet") }
            }
            is SeedWelcomePhase.TimedOut -> {
                Spacer(Modifier.height(36.dp))
                Text("Your wallet is restored", color = SettledGreen)
                Footnote(
                    "The look-around ran out of time — the read-only scan that checks where other wallets kept these words' money. Your wallet itself is fine.",
                    Modifier.padding(horizontal = 16.dp),
                )
                // The 90L is a fixed literal passed alongside the found families, not a value
                // carried by the phase.
                Text(seedScanTimedOutSentence(phase.foundFamilies, 90L), color = CalmAmber, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
                Button(onClick = onRetry) { Text("Try again") }
                TextButton(onClick = onFinish) { Text("Continue to my wallet") }
            }
            is SeedWelcomePhase.Done -> {
                // Under spacedBy, even a zero-height child earns a 24dp gap after it, so this puts
                // space above the title without adding extra height.
                Spacer(Modifier.height(0.dp))
                Text(
                    if (state.anythingFound) "Your words have a past" else "A quiet history",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                if (state.anythingFound) {
                    Footnote("Here's everything the chain holds for these words, path by path.", Modifier.padding(horizontal = 16.dp))
                } else {
                    // The reassurance comes with the passphrase caveat beside it.
                    Footnote(
                        "The chain has never seen these words outside this wallet — no money waits on other paths.",
                        Modifier.padding(horizontal = 16.dp),
                    )
                    Text(
                        "If these words came with a passphrase (\"25th word\") and you didn't type it, the wallet you restored is a different one — restart the restore with the passphrase to reach the original.",
                        color = CalmAmber,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // The paths list is always drawn, even when nothing was found, while the history
                // list below is skipped when it is empty.
                SeedPathsList(state.paths, locale)
                if (state.history.isNotEmpty()) SeedHistoryList(state.history, locale)
                // Sweeping needs both a positive sweepable amount and a session; without a session
                // the locked-sats note falls through to the else branch instead.
                if (state.shownSweepableSats > 0 && state.session != null) {
                    // The button depends on the fresh quote as well as the amount, so a positive
                    // balance alone does not show it.
                    if (canOfferSweep(state.shownSweepableSats, state.freshQuote)) {
                        Button(
                            onClick = onSweep,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                        ) { Text("Bring ${satsFormatted(state.shownSweepableSats, locale)} sats into this wallet", Modifier.padding(vertical = 8.dp)) }
                        Caption("One transaction, signed on this phone. The mining fee shows before you confirm.")
                    }
                    // The reason a sweep isn't offered, if there is one.
                    sweepOfferRefusal(state.freshQuote)?.let {
                        // This refusal is rendered independently of the button check above, based
                        // only on the quote.
                        Text(
                            it,
                            color = CalmAmber,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }
                    // Locked coins are mentioned next to the sweep offer so that a later second
                    // sweep is expected.
                    if (state.shownLockedSats > 0) {
                        Caption(
                            "Another ${satsFormatted(state.shownLockedSats, locale)} sats are freshly mined and still locked — the network frees mined coins after 100 blocks; sweep again later for those.",
                            Modifier.padding(horizontal = 24.dp),
                        )
                    }
                } else if (state.shownLockedSats > 0) {
                    // No sweep here, but the locked part is still explained.
                    Footnote(
                        "The ${satsFormatted(state.shownLockedSats, locale)} sats on these words are freshly mined and still locked — the network frees mined coins after 100 blocks. Come back and sweep once they unlock.",
                        Modifier.padding(horizontal = 24.dp),
                    )
                }
                // The label follows the sweepable amount alone, so "Not now" shows whenever there
                // is money to move, even if the button was withheld.
                TextButton(onClick = onFinish) { Text(if (state.shownSweepableSats > 0) "Not now" else "Continue") }
                // Rendered in this branch only.
                SeedHonestyFootnotes()
            }
        }
    }
}
