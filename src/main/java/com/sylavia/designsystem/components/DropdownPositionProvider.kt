/*
 * Places a dropdown popup next to its anchor for one of four alignments, offset vertically by a
 * pixel gap, then clamps the result into the window. Compose calls calculatePosition during popup
 * layout, passing the anchor bounds and the measured popup size.
 */
package com.sylavia.designsystem.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max

internal class DropdownPositionProvider(
    private val alignment: DSDropdownAlignment,
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = when (alignment) {
            DSDropdownAlignment.BottomLeading, DSDropdownAlignment.TopLeading ->
                anchorBounds.left
            // Trailing alignment lines up right edges, so an anchor right of 300 and a popup width
            // of 120 give x = 180. layoutDirection is ignored, so leading always means the left
            // edge.
            DSDropdownAlignment.BottomTrailing, DSDropdownAlignment.TopTrailing ->
                anchorBounds.right - popupContentSize.width
        }
        val y = when (alignment) {
            DSDropdownAlignment.BottomLeading, DSDropdownAlignment.BottomTrailing ->
                anchorBounds.bottom + gapPx
            DSDropdownAlignment.TopLeading, DSDropdownAlignment.TopTrailing ->
                anchorBounds.top - gapPx - popupContentSize.height
        }
        // Keep the popup fully inside the window.
        return IntOffset(
            x = x.coerceIn(0, max(0, windowSize.width - popupContentSize.width)),
            y = y.coerceIn(0, max(0, windowSize.height - popupContentSize.height)),
        )
    }
}
