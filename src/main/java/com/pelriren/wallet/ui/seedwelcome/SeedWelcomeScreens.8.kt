package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelriren.money.satsFormatted

/** The guest-import screen, by phase:
 *  Reading → Scanning → Done (with sweep offer), or Failed.
 *
 *  @param state     resolved GuestImportUiState
 *  @param onInputChanged  called as the user types
 *  @param onChoose  called when the user picks one reading (for ambiguous input)
 *  @param onPassphraseChanged  called as the user types the BIP-39 passphrase
 *  @param onRevealPassphrase   called when "add a passphrase" is tapped (reveals the field)
 *  @param onScan    called when the user taps "Look for my money"
 *  @param onBack    called from the failed scan's button
 *  @param onScanAnother called from Done's "Look again"
 *  @param onSweep   called when the user taps the sweep button
 */
@Composable
public fun GuestImportScreen(
    state: GuestImportUiState,
    onInputChanged: (String) -> Unit = {},
    onChoose: (com.pelriren.wallet.engine.SeedReading) -> Unit = {},
    onPassphraseChanged: (String) -> Unit = {},
    onRevealPassphrase: () -> Unit = {},
    onScan: () -> Unit = {},
    onBack: () -> Unit = {},
    onScanAnother: () -> Unit = {},
    onSweep: () -> Unit = {},
    locale: java.util.Locale = java.util.Locale.getDefault(),
) {
    // Scrolls because the reading list, the passphrase field and the footnotes can together run
    // past the screen; the padding sits inside the scroll, so the top and bottom gaps scroll with
    // the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every phase reads from the same state; the Failed branch can read its own `why` only
        // because this `when` smart-casts `state.phase`.
        when (state.phase) {
            is GuestImportPhase.Reading -> {
                Footnote(
                    "Paste any key another wallet gave you — recovery words, an " +
                        "extended key (xprv), a single key (WIF), or raw hex. pelriren " +
                        "reads it, tells you its reading, and only then looks.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // Base58 keys such as xprv and WIF are case-sensitive and recovery words must
                // match the wordlist, so auto-capitalisation and autocorrect would change the key
                // being read.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onInputChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    placeholder = { Text("recovery words, xprv, zprv, WIF, address, or hex") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password, // password keyboard — this is a key
                    ),
                    minLines = 3,
                )
                // Read-back: each way pelriren can mean this, with its own honest name.
                if (state.readings.isNotEmpty()) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text = when {
                                    // One reading gets a plain statement; two or more ask the user
                                    // to pick, since the scan button stays disabled until a
                                    // reading is chosen.
                                    state.readings.size > 1 ->
                                        "This reads ${state.readings.size} ways — pick the one you mean:"
                                    else -> "pelriren reads this as:"
                                },
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                            for (r in state.readings) {
                                // The whole row and its radio button both call onChoose with the
                                // same reading, so tapping the text selects just as the button
                                // does.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        // One tap to choose — including the row's own name.
                                        .clickable { onChoose(r) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Selection is matched by tag, not by object, so a reading
                                    // rebuilt with the same tag after each keystroke stays
                                    // selected.
                                    RadioButton(
                                        selected = state.chosen?.tag == r.tag,
                                        onClick = { onChoose(r) },
                                    )
                                    Text(
                                        text = seedReadingDescription(r),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    // Passphrase (BIP-39 "25th word") for the word readings. It is
                    // NOT part of the words; a forgotten one means a full-looking
                    // EMPTY wallet — so the field is offered up-front, not discovered
                    // after a scan comes back empty. Offered only while a
                    // words-reading is chosen.
                    if (state.chosen?.tag == "words" || state.chosen?.tag == "hex-entropy") {
                        // The field appears only after the reveal tap; until then the passphrase
                        // in state is left as it is and only the reveal button shows.
                        if (state.hasPassphrase) {
                            OutlinedTextField(
                                value = state.passphrase,
                                onValueChange = onPassphraseChanged,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),
                                placeholder = { Text("25th word / passphrase (blank if none)") },
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Password, // it's a secret too
                                ),
                                singleLine = true,
                            )
                        } else {
                            // The reveal button is offered under the same tag condition as the
                            // field, so a non-word reading never shows either.
                            TextButton(onClick = onRevealPassphrase) {
                                Text("Words came with a passphrase (‘25th word’)? Add it")
                            }
                        }
                    }
                    // Mainnet hedge: a key that names MAINNET on a build looking at
                    // another network, so its balance won't show here. Guard is
                    // exact-match against the build's named network.
                    if (state.chosen?.mainnet == true && state.network != "mainnet") {
                        // Shown beside the scan button, not instead of it: the user may still scan
                        // and will see only this build's network.
                        Text(
                            text = "This key names MAINNET — this build looks at ${state.network}, " +
                                "so a mainnet balance won't show here.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = CalmAmber,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Disabled while nothing is chosen. This covers ambiguous input, where several
                    // readings appear but none is picked yet.
                    Button(
                        onClick = onScan,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp),
                        enabled = state.chosen != null,
                    ) {
                        Text("Look for my money")
                    }
                } else if (!state.readInFlight && state.input.isNotBlank()) {
                    // Shown only once reading has finished with no result and the field holds
                    // something, so the message never flashes while typing or on an empty field.
                    Footnote(
                        "That doesn't read as recovery words, an extended key (xprv), " +
                            "a WIF key, or raw hex.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                Caption(
                    "Hardware-wallet keys were made to stay off phones — paste them " +
                        "here only if you're moving in. To keep using the hardware " +
                        "wallet, send to your pelriren address instead.",
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            }

            is GuestImportPhase.Scanning -> {
                Spacer(Modifier.height(36.dp))
                CircularProgressIndicator()
                Text(
                    text = "Looking where every wallet keeps money…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Said before any result arrives, so the user knows the scan only reads while the
                // spinner runs.
                Footnote("All four standard layouts, read-only — nothing moves without you.")
            }

            is GuestImportPhase.Failed -> {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "the scan couldn't finish",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                )
                // The scan's own reason, shown under the fixed headline so the cause is never lost
                // behind the general message.
                Text(
                    text = state.phase.why,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(onClick = onBack) { Text("Back") }
            }

            is GuestImportPhase.Done -> {
                // This headline depends on anythingFound, not on the sats totals, so a key with
                // activity but no spendable balance still reads as found.
                if (state.anythingFound) {
                    Text(
                        text = "Found it",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                } else {
                    // The honest-zero: never "empty wallet" / "zero balance" —
                    // only what the chain says.
                    Text(
                        text = "The chain has never seen this key on ${state.network}.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A forgotten BIP-39 passphrase ("25th word") is a likely cause
                    // of an empty scan; said only where it can be the cause (a
                    // words reading).
                    if (state.chosen?.tag == "words" || state.chosen?.tag == "hex-entropy") {
                        // Shown under the same tag condition as the passphrase field above; the
                        // two conditions must list the same tags or the hint would send users to a
                        // field that isn't there.
                        Text(
                            text = "If these words came with a passphrase (\"25th word\"), " +
                                "go back and add it — without it the scan finds an empty stranger.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = CalmAmber,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Per-path receipts.
                SeedPathsList(paths = state.paths, locale = locale)

                // Activity per path.
                if (state.history.isNotEmpty()) {
                    // Left out when empty, so a key with no activity shows only the per-path
                    // receipts.
                    SeedHistoryList(items = state.history, locale = locale)
                }

                // Sweep offer.
                if (state.shownSweepableSats > 0L) {
                    // The button needs both a wallet to sweep into and a live session. If canSweep
                    // is true but the session is null, neither the button nor the create-wallet
                    // footnote below appears.
                    if (state.canSweep && state.session != null) {
                        Button(
                            onClick = onSweep,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp),
                        ) {
                            Text(
                                text = "Sweep ${satsFormatted(state.shownSweepableSats, locale)} " +
                                    "sats into this wallet",
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                        Caption(
                            "A guest key never becomes this wallet — only recovery words " +
                                "can. Its money moves in; the key stays behind.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                        // Locked coins shown here sit beside a sweep button and are described as
                        // extra; when nothing is sweepable, the else-if branch below reports them
                        // alone instead.
                        if (state.shownLockedSats > 0L) {
                            Caption(
                                "Another ${satsFormatted(state.shownLockedSats, locale)} sats are " +
                                    "freshly mined and still locked — the network frees mined " +
                                    "coins after 100 blocks; sweep again later for those.",
                                modifier = Modifier.padding(horizontal = 24.dp),
                            )
                        }
                    } else {
                        // Sweepable money found, but there is no wallet to sweep into yet.
                        if (!state.canSweep) {
                            // The amount named here is the same shownSweepableSats the button
                            // would sweep, so the footnote and a later sweep quote one figure.
                            Footnote(
                                "Only recovery words can become a pelriren wallet. Create " +
                                    "your wallet first — then sweep these " +
                                    "${satsFormatted(state.shownSweepableSats, locale)} sats in from " +
                                    "Settings → Sweep in from another wallet.",
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                    }
                } else if (state.shownLockedSats > 0L) {
                    // Nothing is spendable yet, but money is found and locked —
                    // say so, with a concrete next action.
                    Footnote(
                        "The ${satsFormatted(state.shownLockedSats, locale)} sats on this " +
                            "key are freshly mined and still locked — the network frees " +
                            "mined coins after 100 blocks. Come back and sweep once they " +
                            "unlock.",
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                }

                // Bookend: scan-another affordance.
                TextButton(onClick = onScanAnother) {
                    Text("Look again")
                }

                // Always closes the Done phase, whether or not anything was found.
                SeedHonestyFootnotes()
            }
        }
    }
}

/** A warm amber for warnings that aren't errors. */
private val CalmAmber = Color(0xFFE8710A)
