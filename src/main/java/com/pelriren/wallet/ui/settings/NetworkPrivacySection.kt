/*
 * Builds the Tor part of the settings page from two flows on NetworkPrivacyModel: the saved toggle
 * state and this launch's TorOutcome, with a recomposition whenever either one emits. The toggle
 * writes back through setTorEnabled, and the pure helpers networkPrivacyLine and
 * torStillRidingAfterOff decide which status lines appear underneath. Rows render in a fixed
 * order: header, toggle, footnote, status line, still-riding line, TorDoor's diagnostic line, then
 * any error.
 */
package com.pelriren.wallet.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.net.TorDoor
import com.pelriren.wallet.net.TorOutcome

/**
 * Turns the Tor setting and this launch's Tor outcome into the status line
 * under the toggle. Refusal is shown in amber, and only while Tor is
 * enabled; with Tor off and not running there is no line.
 */
fun networkPrivacyLine(torEnabled: Boolean, outcome: TorOutcome): NetworkPrivacyLine? = when {
    // Branch order matters: both Up cases come before the disabled check, so a running Tor is
    // always reported. For example, enabled with Up gives the "on" line, while disabled with Up
    // falls through to the next branch.
    outcome is TorOutcome.Up && torEnabled -> NetworkPrivacyLine(
        "Tor is on for this launch — the app's own requests go out through it.",
        amber = false,
    )
    outcome is TorOutcome.Up -> NetworkPrivacyLine(
        "Tor stays on until the next launch.",
        amber = false,
    )
    // Reached only when the outcome is not Up, so with Tor off and not running this returns null
    // and no line is drawn.
    !torEnabled -> null
    // Reached only with Tor enabled, which keeps the amber refusal out of view once the user has
    // switched Tor off.
    outcome is TorOutcome.Refused -> NetworkPrivacyLine(
        "Tor didn't start this launch — your requests are not shielded right now. " +
            "Quit and reopen pelriren to try again.",
        amber = true,
    )
    else -> NetworkPrivacyLine("Tor starts at the next launch.", amber = false)
}

/** Expected-state literals, public. */
const val SECTION_NETWORK_PRIVACY = "Network privacy"
/**
 * The when branches above spell the same status texts inline, so these constants match only while
 * both copies are edited together.
 */
const val TOR_TOGGLE = "Route through Tor (beta)"
const val TOR_UP_LINE =
    "Tor is on for this launch — the app's own requests go out through it."
const val TOR_UNTIL_NEXT_LAUNCH_LINE = "Tor stays on until the next launch."
const val TOR_NEXT_LAUNCH_LINE = "Tor starts at the next launch."
const val TOR_REFUSED_LINE =
    "Tor didn't start this launch — your requests are not shielded right now. " +
        "Quit and reopen pelriren to try again."
const val TOR_STILL_RIDING_LINE =
    "Until then your requests keep going through Tor — switching this off now " +
        "doesn't put them back on the open internet."
const val TOR_FOOTNOTE =
    "Off by default. On, the app's requests — rates, names, " +
        "vouchers, the channel service — travel the Tor network, so those " +
        "servers see a Tor exit instead of your address. New lightning " +
        "connections to the channel service ride Tor too. Honest limits today: " +
        "chain queries and previously-remembered peer reconnects are not yet " +
        "routed, and startup gets slower while circuits build. Takes effect at " +
        "the next launch."

/**
 * True when Tor has been switched off but this launch still runs through
 * it, checked against the current outcome on every render.
 */
fun torStillRidingAfterOff(torEnabled: Boolean, outcome: TorOutcome): Boolean =
    !torEnabled && outcome is TorOutcome.Up

@Composable
fun NetworkPrivacySection(model: NetworkPrivacyModel) {
    // Lifecycle-aware collection pauses both flows while the screen is stopped and resumes them
    // when it returns.
    val st by model.state.collectAsStateWithLifecycle()
    val outcome by model.outcome.collectAsStateWithLifecycle()
    SectionHeader(SECTION_NETWORK_PRIVACY)
    ToggleRow(TOR_TOGGLE, checked = st.torEnabled, onChange = model::setTorEnabled)
    Footnote(TOR_FOOTNOTE)
    networkPrivacyLine(st.torEnabled, outcome)?.let { line ->
        Text(
            line.text,
            style = MaterialTheme.typography.bodySmall,
            color = if (line.amber) NoticeAmber else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
        )
    }
    // True only for the toggle-off-while-Up case, which is also when networkPrivacyLine returns
    // the until-next-launch line, so these two lines always appear together.
    if (torStillRidingAfterOff(st.torEnabled, outcome)) {
        Text(
            TOR_STILL_RIDING_LINE,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
        )
    }
    // Raw diagnostic line from TorDoor, shown in monospace.
    Text(
        com.pelriren.wallet.net.TorDoor.diagnosticLine(st.torEnabled, outcome),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 2.dp),
    )
    // Any error goes last, below the diagnostic line, in error styling.
    st.error?.let { Footnote(it, error = true) }
}
