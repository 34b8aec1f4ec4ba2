/*
 * Holds the fixed set of twelve named font specs for the design system, plus a lookup of the same
 * specs by name. DSTypography turns each spec into a Compose TextStyle, so these sizes are read as
 * sp there.
 */
package com.sylavia.designsystem

import androidx.compose.ui.text.font.FontWeight

object DSFontSpecs {
    val caption2 = DSFontSpec(size = 10.5f)
    val caption = DSFontSpec(size = 11.5f)
    val footnote = DSFontSpec(size = 12.5f)
    val body = DSFontSpec(size = 13f)
    val bodyMedium = DSFontSpec(size = 13f, weight = FontWeight.Medium)
    /**
     * Semibold body is half a point larger than body and bodyMedium, which both use 13.
     */
    val bodySemibold = DSFontSpec(size = 13.5f, weight = FontWeight.SemiBold)
    val sectionTitle = DSFontSpec(size = 19f, weight = FontWeight.Bold)
    val sidebarLogo = DSFontSpec(size = 16f, weight = FontWeight.ExtraBold)
    val seriesTitle = DSFontSpec(size = 22f, weight = FontWeight.ExtraBold)
    val heroTitle = DSFontSpec(size = 34f, weight = FontWeight.ExtraBold)
    /**
     * Only the two mono specs choose the Mono family; every other spec keeps the Sans default.
     */
    val mono = DSFontSpec(size = 12f, family = DSFontFamily.Mono)
    val monoSmall = DSFontSpec(size = 10f, family = DSFontFamily.Mono)

    /**
     * Keys repeat the property names, so a spec added above is missing from this lookup until it
     * is listed here too.
     */
    internal val byName: Map<String, DSFontSpec> = mapOf(
        "caption2" to caption2,
        "caption" to caption,
        "footnote" to footnote,
        "body" to body,
        "bodyMedium" to bodyMedium,
        "bodySemibold" to bodySemibold,
        "sectionTitle" to sectionTitle,
        "sidebarLogo" to sidebarLogo,
        "seriesTitle" to seriesTitle,
        "heroTitle" to heroTitle,
        "mono" to mono,
        "monoSmall" to monoSmall,
    )
}
