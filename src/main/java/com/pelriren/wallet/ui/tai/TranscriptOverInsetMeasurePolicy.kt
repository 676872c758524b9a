/*
 * Shares one bounded height between transcript children and the children below them, as a Compose
 * multi-content measure policy. Inset heights are summed, the transcript is pinned to what
 * remains, and a single running y places all children.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * The chat column's measure.
 *
 * Slot 0 is the transcript, slot 1 is everything under it. The inset is measured
 * first; the transcript then gets exactly the height that remains, and both are
 * stacked top to bottom.
 */
internal object TranscriptOverInsetMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Without a bounded maximum there is no remainder to give the transcript, so measuring
        // stops here.
        check(constraints.hasBoundedHeight) {
            "TranscriptOverInset needs a bounded height — it stands in for the chat's weighted list"
        }
        val transcript = measurables[0]
        val inset = measurables[1]
        val totalHeight = constraints.maxHeight
        // Zeroing the minimums lets each inset child take its natural size rather than being
        // stretched to the parent's minimums.
        val insetPlaceables = inset.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        // Example: maxHeight 800 with insets of 120 and 80 pins the transcript to 600; insets
        // totalling over 800 leave it 0.
        val transcriptHeight = (totalHeight - insetPlaceables.sumOf { it.height }).coerceAtLeast(0)
        val transcriptPlaceables =
            transcript.map { it.measure(constraints.copy(minHeight = transcriptHeight, maxHeight = transcriptHeight)) }
        // An unbounded width falls back to the widest child, or 0 with no children.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth
        else (transcriptPlaceables + insetPlaceables).maxOfOrNull { it.width } ?: 0
        return layout(width, totalHeight) {
            var y = 0
            transcriptPlaceables.forEach { placeable ->
                placeable.placeRelative(0, y)
                y += placeable.height
            }
            insetPlaceables.forEach { placeable ->
                placeable.placeRelative(0, y)
                y += placeable.height
            }
        }
    }
}
