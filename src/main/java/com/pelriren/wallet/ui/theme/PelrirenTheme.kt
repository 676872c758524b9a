package com.pelriren.wallet.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

/** The app's Material 3 colours, dark or light. */
fun pelrirenColorScheme(dark: Boolean): ColorScheme = if (dark) darkColorScheme() else lightColorScheme()

/** Whether the system's night mode is on in [config]. */
fun systemSaysDark(config: Configuration): Boolean =
    (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** Light system bars (dark icons) only on a light background. */
fun appearanceLightSystemBars(dark: Boolean): Boolean = !dark
