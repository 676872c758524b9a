package com.pelriren.wallet.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.wake.WakeSurface

/**
 * The persistent mode toggle: the battery cost is named in the footnote,
 * and the verdict underneath, when present, is what happened when the
 * mode was asked for.
 */
@Composable
fun PersistentModeRows(surface: WakeSurface?) {
    // With no surface or no persistent mode, nothing renders, not even the toggle.
    val mode = surface?.persistent ?: return
    val state by mode.state.collectAsStateWithLifecycle()
    // The switch shows state.armed, not the tap; if arming doesn't take, it stays off.
    ToggleRow(
        "Stay connected in the background",
        checked = state.armed,
        onChange = { if (it) mode.arm() else mode.disarm() },
    )
    Footnote(
        "pelriren keeps its own Lightning node running while the app is " +
            "closed, so a payment is claimed the moment it arrives instead " +
            "of waiting for a wake. This costs battery — expect a " +
            "noticeably shorter day. Android will ask to excuse pelriren from " +
            "battery optimisation; without that the mode can't work, so it " +
            "won't switch on. Some phones (Xiaomi, Huawei, OnePlus, " +
            "Samsung's deep sleep) kill background apps anyway — if yours " +
            "does, pelriren falls back to checking about every 15 minutes " +
            "and claiming when you open it.",
    )
    // A verdict is never amber, whatever it says.
    state.verdict?.let { Footnote(it, error = false) }
}
