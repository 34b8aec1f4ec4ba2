/*
 * Exposes typography tokens as composable getters that read the current DSTypography from a static
 * composition local. Each read returns the style supplied by the nearest enclosing provider.
 * Reading any token with no provider in scope throws, through the local's default factory.
 */
package com.sylavia.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

object DSFont {
    val caption2: TextStyle
        @Composable get() = LocalDSTypography.current.caption2
    val caption: TextStyle
        @Composable get() = LocalDSTypography.current.caption
    val footnote: TextStyle
        @Composable get() = LocalDSTypography.current.footnote
    val body: TextStyle
        @Composable get() = LocalDSTypography.current.body
    val bodyMedium: TextStyle
        @Composable get() = LocalDSTypography.current.bodyMedium
    val bodySemibold: TextStyle
        @Composable get() = LocalDSTypography.current.bodySemibold
    val sectionTitle: TextStyle
        @Composable get() = LocalDSTypography.current.sectionTitle
    val sidebarLogo: TextStyle
        @Composable get() = LocalDSTypography.current.sidebarLogo
    val seriesTitle: TextStyle
        @Composable get() = LocalDSTypography.current.seriesTitle
    val heroTitle: TextStyle
        @Composable get() = LocalDSTypography.current.heroTitle
    // Names the screens also use for the styles above.
    val headline: TextStyle
        @Composable get() = LocalDSTypography.current.bodySemibold
    val subheadline: TextStyle
        @Composable get() = LocalDSTypography.current.footnote
    val captionMedium: TextStyle
        /**
         * Builds a new style on each read: caption with its weight forced to Medium and its other
         * attributes unchanged.
         */
        @Composable get() = LocalDSTypography.current.caption.copy(fontWeight = FontWeight.Medium)

    val mono: TextStyle
        @Composable get() = LocalDSTypography.current.mono
    val monoSmall: TextStyle
        @Composable get() = LocalDSTypography.current.monoSmall
}

/**
 * A static local does not track individual readers, so changing the provided value recomposes the
 * whole providing subtree. The throwing default makes a missing provider fail at first read.
 */
val LocalDSTypography: ProvidableCompositionLocal<DSTypography> = staticCompositionLocalOf<DSTypography> {
    error("DSFont utilisé hors de ZoltTheme { … }")
}
