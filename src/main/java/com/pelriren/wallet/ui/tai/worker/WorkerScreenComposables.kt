package com.pelriren.wallet.ui.tai.worker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Content of the button that turns earning on. */
internal val turnOnEarningLabel: @Composable RowScope.() -> Unit = { Text("Turn on earning") }

/** Content of the cancel text button. */
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/** Content of the back text button. */
internal val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }

/** Envelope amount field label. */
internal val amountSatsLabel: @Composable () -> Unit = { Text("Amount (sats)") }

/** Envelope amount field hint: the default daily allowance, in sats. */
internal val defaultDailySatsLabel: @Composable () -> Unit = { Text(EnvelopeUsd.DEFAULT_DAILY_SATS.toString()) }

/** Envelope purpose field label. */
internal val purposeLabel: @Composable () -> Unit = { Text("Purpose") }

/** Envelope purpose field hint. */
internal val purposeHintLabel: @Composable () -> Unit = { Text("e.g. overnight jobs") }

/** Content of the revoke-envelope button. */
internal val revokeEnvelopeLabel: @Composable RowScope.() -> Unit = { Text("Revoke envelope") }

/** Content of the rebind-payout button. */
internal val rebindPayoutLabel: @Composable RowScope.() -> Unit = { Text("Rebind payout") }

/** Content of the set-up-earning button. */
internal val setUpEarningLabel: @Composable RowScope.() -> Unit = { Text("Set up earning") }
