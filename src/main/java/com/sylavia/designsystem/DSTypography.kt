/*
 * Builds Compose text styles from DSFontSpecs, binding each spec's family to the concrete sans or
 * mono FontFamily passed in. Every style is computed once, when the object is constructed. Other
 * families therefore need a new instance, and ZoltTheme remembers one instance keyed on both
 * families.
 */
package com.sylavia.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class DSTypography(
    private val sansFamily: FontFamily,
    private val monoFamily: FontFamily,
) {
    val caption2: TextStyle = style(DSFontSpecs.caption2)
    val caption: TextStyle = style(DSFontSpecs.caption)
    val footnote: TextStyle = style(DSFontSpecs.footnote)
    val body: TextStyle = style(DSFontSpecs.body)
    val bodyMedium: TextStyle = style(DSFontSpecs.bodyMedium)
    val bodySemibold: TextStyle = style(DSFontSpecs.bodySemibold)
    val sectionTitle: TextStyle = style(DSFontSpecs.sectionTitle)
    val sidebarLogo: TextStyle = style(DSFontSpecs.sidebarLogo)
    val seriesTitle: TextStyle = style(DSFontSpecs.seriesTitle)
    val heroTitle: TextStyle = style(DSFontSpecs.heroTitle)
    val mono: TextStyle = style(DSFontSpecs.mono)
    val monoSmall: TextStyle = style(DSFontSpecs.monoSmall)

    /**
     * Any family other than Mono falls back to sans. The float size becomes sp, so 13.5f gives
     * 13.5.sp.
     */
    private fun style(spec: DSFontSpec): TextStyle = TextStyle(
        fontFamily = if (spec.family == DSFontFamily.Mono) monoFamily else sansFamily,
        fontSize = spec.size.sp,
        fontWeight = spec.weight,
    )
}
