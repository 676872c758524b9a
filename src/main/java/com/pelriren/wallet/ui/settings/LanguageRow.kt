package com.pelriren.wallet.ui.settings

import android.app.LocaleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.pelriren.wallet.R
import java.util.Locale

/**
 * The per-application language row. Shows the display name of the app's stored language (or the
 * follows-your-phone text when none is set); a tap opens the system app-language page, and the
 * value is re-read on resume so a choice made there shows on return. Before API 33 there is no
 * per-app language support, so only a system-language-only note is shown.
 */
@Composable
fun LanguageRow() {
    // LocaleManager and the app-locale settings page only exist from API 33, so older devices
    // return here before any state is created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Footnote(stringResource(R.string.settings_language_system_only))
        return
    }
    val context = LocalContext.current
    val followsPhone = stringResource(R.string.settings_language_follows_phone)
    val openFailed = stringResource(R.string.settings_language_open_failed)
    // Read once at composition so the first frame already shows the stored language, before the
    // resume effect runs.
    var valueLabel by remember { mutableStateOf(languageValueLabel(appLanguageTag(context), followsPhone)) }
    var openError by remember { mutableStateOf<String?>(null) }
    // Set while the system language page is being opened, so repeated taps don't launch it twice.
    // Cleared on resume.
    var opening by remember { mutableStateOf(false) }
    // Re-read the stored language on every resume: the user may come back from the system page
    // with a new choice made there.
    LifecycleResumeEffect(Unit) {
        valueLabel = languageValueLabel(appLanguageTag(context), followsPhone)
        // Coming back to the foreground means the launched page was left, so taps are accepted
        // again.
        opening = false
        onPauseOrDispose { }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                if (!opening) {
                    opening = true
                    try {
                        context.startActivity(appLocaleSettingsIntent(context.packageName))
                    } catch (e: ActivityNotFoundException) {
                        opening = false
                        openError = openFailed
                    }
                }
            }
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.settings_language_row),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            valueLabel,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    openError?.let { Footnote(it, error = true) }
    Footnote(stringResource(R.string.settings_language_footnote))
}

/** The app's stored per-app language tag from the platform, or null when it follows the phone. */
fun appLanguageTag(context: Context): String? {
    // A missing service or a failed lookup both fall through to the follows-phone label rather
    // than crashing the row.
    val locales = runCatching {
        context.getSystemService(LocaleManager::class.java)?.applicationLocales
    }.getOrNull() ?: return null // no service or the lookup failed — treated as no stored choice
    // An empty list is how the platform reports that no per-app language is set.
    if (locales.isEmpty) return null
    // Only the first locale is shown, even when several are stored.
    return locales[0]?.toLanguageTag()
}

/**
 * The row's value text: the stored language's display name in [uiLocale] (the tag itself if that
 * name is blank), or [followsPhone] when no language is stored.
 */
fun languageValueLabel(tag: String?, followsPhone: String, uiLocale: Locale = Locale.getDefault()): String {
    if (tag.isNullOrBlank()) return followsPhone
    // For example, "fr-CA" with an English UI gives "French (Canada)". A tag the platform cannot
    // name gives a blank name, so the raw tag is shown instead.
    val name = Locale.forLanguageTag(tag).getDisplayName(uiLocale)
    return name.ifBlank { tag }
}

/** The intent opening this app's own language page in system settings. */
fun appLocaleSettingsIntent(packageName: String): Intent =
    Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", packageName, null))
