/*
 * Holds the shared 40 dp control height and also exposes it by name in a map.
 */
package com.sylavia.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Hauteur standard des contrôles. */
object DSControl {
    val height: Dp = 40.dp

    internal val byName: Map<String, Dp> = mapOf(
        "height" to height,
    )
}
