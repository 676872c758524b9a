/*
 * Builds the settings "Update" section from the result of an update check. updateLine maps an
 * UpdateVerdict and a checking flag to the text to show, whether it is amber, and an optional
 * download link. UpdateRows creates an UpdateModel from the service and the composition's
 * coroutine scope, collects its state, and starts one check when the page is entered. Later checks
 * come only from taps on the check row. If no app can open the download link, the model is told,
 * and its openFailure appears as an error footnote.
 */
package com.pelriren.wallet.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.net.ManifestVerdict
import com.pelriren.wallet.net.UpdateService
import com.pelriren.wallet.net.UpdateVerdict

/**
 * Title passed to SectionHeader at the top of the section.
 */
const val SECTION_UPDATE = "Update"

/** The version name this installed app carries in its manifest. */
@Composable
fun rememberInstalledVersionName(): String {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once per context rather than on every
    // recomposition. A null versionName becomes the empty string.
    return remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
}

const val UPDATE_UNREACHABLE_LINE = "Couldn't reach pelriren's site to check for a newer version."

/**
 * Shown for UpdateVerdict.TorRefused, always in amber.
 */
const val UPDATE_TOR_REFUSED_LINE =
    "Tor is on but isn't carrying requests this launch — the update check won't go out " +
        "unshielded, so nothing was checked."

/** An offered manifest that didn't verify. */
const val UPDATE_UNVERIFIED_LINE =
    "The update notice on pelriren's site didn't verify against the key this app carries — " +
        "nothing from it was offered."

const val UPDATE_ROLLED_BACK_LINE =
    "pelriren's site offered an older update notice than one this phone already verified — ignored."

/** A signed body that didn't decode. */
const val UPDATE_MALFORMED_LINE =
    "pelriren's site answered with an update notice this app couldn't read — nothing from it was offered."

/** The build carries no update-signing key, so nothing can be checked. */
const val UPDATE_NO_KEY_LINE =
    "This build carries no update-signing key, so it can't check for a newer build."

/**
 * This text is not referenced in this file; the footnote shows whatever openFailure the model
 * holds.
 */
const val UPDATE_NO_BROWSER_LINE = "No browser on this phone could open the download link."

const val UPDATE_CHECK_ROW = "Check for a newer version"

const val UPDATE_CHECKING = "Checking…"

/**
 * Update's copy. [updateLine] turns the verdict into the line shown on the screen, and every
 * refusal names its cause. Newer versions arrive as the verified manifest's own `versionName`.
 */
internal fun updateUpToDateLine(installedName: String) =
    "pelriren $installedName is the newest version."

/**
 * newerName comes from the verified manifest's versionName, never from the installed package.
 */
internal fun updateAvailableLine(newerName: String) =
    "A newer version is available: $newerName — pelriren never installs it. " +
        "Your browser downloads it, and your phone will ask before installing."

/**
 * Used only for BelowMinimum, which still offers the download but turns the line amber.
 */
internal fun updateBelowMinimumLine(installedName: String, newerName: String) =
    "pelriren $installedName is older than the oldest version still supported. " +
        "Nothing is blocked — update to $newerName when you can."

/** Names the destination. */
internal fun updateDownloadRow(newerName: String) = "Download $newerName in your browser"

/**
 * The NotPublished line is not amber, because having no notice yet is not treated as a refusal.
 */
internal fun updateNotPublishedLine(installedName: String) =
    "No update notice is published yet — pelriren $installedName is the only version so far."

/** Maps a verdict to its text, whether it is shown in amber, and an optional download row. */
internal fun updateLine(verdict: UpdateVerdict, checking: Boolean, installedName: String): UpdateLine {
    // A check in progress overrides the stored verdict, so a re-check shows "Checking…" in place
    // of the previous result.
    if (checking) return UpdateLine(UPDATE_CHECKING, false)
    // Available and BelowMinimum both offer a download row that points at the manifest's apkUrl.
    // Unreachable adds its cause in parentheses when one exists: with cause "timeout" the line
    // ends "...newer version. (timeout)". Each Refused reason has its own line. Any other verdict
    // gives null text and no download row, so only the header and the check row are drawn.
    return when (verdict) {
        is UpdateVerdict.UpToDate -> UpdateLine(updateUpToDateLine(installedName), false)
        is UpdateVerdict.Available -> UpdateLine(
            updateAvailableLine(verdict.manifest.versionName),
            false,
            UpdateDoor(updateDownloadRow(verdict.manifest.versionName), verdict.manifest.apkUrl),
        )
        is UpdateVerdict.BelowMinimum -> UpdateLine(
            updateBelowMinimumLine(installedName, verdict.manifest.versionName),
            true,
            UpdateDoor(updateDownloadRow(verdict.manifest.versionName), verdict.manifest.apkUrl),
        )
        is UpdateVerdict.Unreachable -> UpdateLine(
            verdict.cause?.let { "$UPDATE_UNREACHABLE_LINE ($it)" } ?: UPDATE_UNREACHABLE_LINE,
            true,
        )
        is UpdateVerdict.TorRefused -> UpdateLine(UPDATE_TOR_REFUSED_LINE, true)
        is UpdateVerdict.NotPublished -> UpdateLine(updateNotPublishedLine(installedName), false)
        is UpdateVerdict.Refused -> UpdateLine(
            when (verdict.reason) {
                is ManifestVerdict.SignatureFailed -> UPDATE_UNVERIFIED_LINE
                is ManifestVerdict.RolledBack -> UPDATE_ROLLED_BACK_LINE
                is ManifestVerdict.Malformed -> UPDATE_MALFORMED_LINE
                is ManifestVerdict.NoKey -> UPDATE_NO_KEY_LINE
            },
            true,
        )
        else -> UpdateLine(null, false)
    }
}

/** The composable wrapper over [updateLine]. A null [service] renders nothing.
 *
 *  One composition runs one check when the page is entered. A retry is an explicit tap of
 *  the row, with no auto-retry. */
@Composable
fun UpdateRows(service: UpdateService?) {
    // Returning before any remember call means a null service draws no header and starts no check.
    if (service == null) return
    val scope = rememberCoroutineScope()
    // A different service instance creates a new model, which restarts the LaunchedEffect keyed on
    // it.
    val model = remember(service) { UpdateModel(service, scope) }
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This flag is remembered without a key, so it stays true when the service changes. A
    // replacement model therefore gets no automatic check.
    var entered by remember { mutableStateOf(false) }
    // Runs after the first composition, so the first frame shows the model's initial state before
    // check() updates it.
    LaunchedEffect(model) {
        if (!entered) {
            entered = true
            model.check()
        }
    }

    // Needed by the up-to-date, below-minimum and not-published lines.
    val installedVersionName = rememberInstalledVersionName()
    val line = updateLine(state.verdict, state.checking, installedVersionName)
    val colors = MaterialTheme.colorScheme

    SectionHeader(SECTION_UPDATE)
    line.text?.let {
        Text(
            text = it,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            color = if (line.amber) NoticeAmber else colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The URL is opened with ACTION_VIEW, so a browser performs the download. If no activity can
    // handle it, the failure is passed to the model rather than crashing the tap.
    line.download?.let { door ->
        Text(
            text = door.label,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(door.url))
                        )
                    } catch (_: ActivityNotFoundException) {
                        model.openFailed()
                    }
                }
                .padding(horizontal = 24.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // The row is disabled and drawn at half alpha while a check runs, so taps can't start a second
    // check on top of the first.
    Text(
        text = UPDATE_CHECK_ROW,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !state.checking) { model.check() }
            .padding(horizontal = 24.dp, vertical = 12.dp),
        color = if (state.checking) colors.onSurfaceVariant.copy(alpha = 0.5f) else colors.onSurface,
        style = MaterialTheme.typography.bodyLarge,
    )
    // The failure is drawn last, below the check row, with error styling.
    state.openFailure?.let { Footnote(it, error = true) }
}
