/*
 * Preview bodies for the gate and consent screens: each draws one screen with empty callbacks, so
 * taps do nothing. The Surface variants add Material surface background and content color, and the
 * bare variants draw the screen alone. Each consent road appears in both forms.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal val gatePreviewContent: @Composable (() -> Unit) = { TaiGateScreen {} }

/**
 * The trailing empty lambda fills the screen's last function parameter, whereas the bare variants
 * below pass onOpenPrivacy by name.
 */
internal val mcpDoorConsentSurfacePreview: @Composable (() -> Unit) = { Surface { TaiConsentScreen(road = TaiConsentRoad.McpDoor, onAccept = {}, onDecline = {}) {} } }

internal val hostedConsentSurfacePreview: @Composable (() -> Unit) = { Surface { TaiConsentScreen(road = TaiConsentRoad.Hosted, onAccept = {}, onDecline = {}) {} } }

internal val hostedConsentPreviewContent: @Composable (() -> Unit) = { TaiConsentScreen(road = TaiConsentRoad.Hosted, onAccept = {}, onDecline = {}, onOpenPrivacy = {}) }

internal val mcpDoorConsentPreviewContent: @Composable (() -> Unit) = { TaiConsentScreen(road = TaiConsentRoad.McpDoor, onAccept = {}, onDecline = {}, onOpenPrivacy = {}) }

internal val gateSurfacePreview: @Composable (() -> Unit) = { Surface { TaiGateScreen {} } }
