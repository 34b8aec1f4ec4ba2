/*
 * Describes one text style as a size, a weight and a font family, with normal sans as the default.
 */
package com.sylavia.designsystem

import androidx.compose.ui.text.font.FontWeight

data class DSFontSpec(
    val size: Float,
    val weight: FontWeight = FontWeight.Normal,
    val family: DSFontFamily = DSFontFamily.Sans,
)
