/*
 * Fixed English labels for the consent screen's buttons and privacy link; the RowScope receiver
 * lets them fill row-scoped slots such as Material button content.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val consentNotNowLabel: @Composable (RowScope.() -> Unit) = { Text("Not now") }

internal val consentAcceptLabel: @Composable (RowScope.() -> Unit) = { Text("I understand") }

internal val privacyPolicyLinkLabel: @Composable (RowScope.() -> Unit) = { Text("Read section 4 of the privacy policy") }
