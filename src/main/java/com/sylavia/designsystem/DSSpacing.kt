/*
 * Sets the spacing steps in dp, each a multiple of 4 (4, 8, 12, 16, 24, 32), plus a lookup by
 * property name.
 */
package com.sylavia.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale.
 */
object DSSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp

    internal val byName: Map<String, Dp> = mapOf(
        "xs" to xs,
        "sm" to sm,
        "md" to md,
        "lg" to lg,
        "xl" to xl,
        "xxl" to xxl,
    )
}
