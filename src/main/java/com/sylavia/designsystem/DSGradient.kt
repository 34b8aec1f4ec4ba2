package com.sylavia.designsystem

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor

/**
 * Zolt brushes. [accent] is a flat fill of the accent start colour.
 */
object DSGradient {
    /**
     * Typed as Brush so it can go wherever a Brush is expected.
     */
    val accent: Brush = SolidColor(DSColor.accentStart)
}
