/*
 * Defines the app's fixed color palette as constants on a singleton object. The colors are grouped
 * into surfaces, text, accent, borders and state colors. Some entries are aliases that point at
 * other entries, and a map keyed by property name exposes every token for string lookup.
 */
package com.sylavia.designsystem

import androidx.compose.ui.graphics.Color

object DSColor {
    // Surfaces
    val appBackground: Color = Color(0xFF2B2B2B)
    val surfaceSidebar: Color = Color(0xFF242424)
    val surfaceCard: Color = Color(0xFF2F2F2F)
    val surfaceInput: Color = Color(0xFF1E1E1E)

    // Texte
    val textPrimary: Color = Color(0xFFF2F2ED)
    val textSecondary: Color = Color(0xFFD8D8D2)
    val textTertiary: Color = Color(0xFF9A9A94)
    val textQuaternary: Color = Color(0xFF6E6E68)

    // Accent
    val accentStart: Color = Color(0xFF9EFF00)
    val accentEnd: Color = Color(0xFF42D9FF)
    val accentForeground: Color = Color(0xFF161616)

    // Borders
    val borderSubtle: Color = Color.White.copy(alpha = 0.06f)
    val borderMedium: Color = Color.White.copy(alpha = 0.08f)

    // Semantic
    val errorText: Color = Color(0xFFFF8A8A)
    /**
     * The fill and the border use the same red base at two alphas: 0.12 for the fill and 0.35 for
     * the outline.
     */
    val errorBackground: Color = Color(0xFFFF5C5C).copy(alpha = 0.12f)
    val errorBorder: Color = Color(0xFFFF5C5C).copy(alpha = 0.35f)

    /**
     * Reuses the accentStart hex at 15 % alpha; the watch-later and nav tints follow the same
     * pattern with the accentEnd hex and 10 % alpha.
     */
    val favoriteActiveBackground: Color = Color(0xFF9EFF00).copy(alpha = 0.15f)
    val favoriteActiveText: Color = Color(0xFFCFFF7A)
    val watchLaterActiveBackground: Color = Color(0xFF42D9FF).copy(alpha = 0.15f)
    val watchLaterActiveText: Color = Color(0xFF9FE8FF)
    val navActiveBackground: Color = Color(0xFF9EFF00).copy(alpha = 0.10f)
    // Aliases read by the screens: second accent, selected-chip fill, text on an accent-tinted chip.
    val accentAlt: Color = accentEnd
    val activeFill: Color = navActiveBackground
    val bGlow: Color = favoriteActiveText

    // Dropdown popup panel.
    val menuBg: Color = surfaceSidebar
    val menuBorder: Color = borderMedium

    val trafficRed: Color = Color(0xFFFF5F57)
    val trafficYellow: Color = Color(0xFFFEBC2E)
    val trafficGreen: Color = Color(0xFF28C840)

    /**
     * Keys are hand-written strings, so any added or renamed property needs its entry here; it is
     * declared last so every value it reads is already initialized.
     */
    internal val byName: Map<String, Color> = mapOf(
        "appBackground" to appBackground,
        "surfaceSidebar" to surfaceSidebar,
        "surfaceCard" to surfaceCard,
        "surfaceInput" to surfaceInput,
        "textPrimary" to textPrimary,
        "textSecondary" to textSecondary,
        "textTertiary" to textTertiary,
        "textQuaternary" to textQuaternary,
        "accentStart" to accentStart,
        "accentEnd" to accentEnd,
        "accentForeground" to accentForeground,
        "borderSubtle" to borderSubtle,
        "borderMedium" to borderMedium,
        "errorText" to errorText,
        "errorBackground" to errorBackground,
        "errorBorder" to errorBorder,
        "favoriteActiveBackground" to favoriteActiveBackground,
        "favoriteActiveText" to favoriteActiveText,
        "watchLaterActiveBackground" to watchLaterActiveBackground,
        "watchLaterActiveText" to watchLaterActiveText,
        "navActiveBackground" to navActiveBackground,
        "accentAlt" to accentAlt,
        "activeFill" to activeFill,
        "bGlow" to bGlow,
        "menuBg" to menuBg,
        "menuBorder" to menuBorder,
        "trafficRed" to trafficRed,
        "trafficYellow" to trafficYellow,
        "trafficGreen" to trafficGreen,
    )
}
