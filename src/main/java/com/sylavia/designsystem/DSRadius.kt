/*
 * Sets the corner radii in dp, plus a lookup by name. field and chip are aliases rather than
 * separate values.
 */
package com.sylavia.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object DSRadius {
    val input = 8.dp
    val button = 9.dp
    val card = 11.dp
    val modal = 16.dp
    val navRow = 8.dp
    val categoryRow = 7.dp
    val pill = 20.dp
    /**
     * Follows input, so changing input also changes field; chip follows pill the same way.
     */
    val field = input
    val chip = pill

    internal val byName: Map<String, Dp> = mapOf(
        "input" to input,
        "button" to button,
        "card" to card,
        "modal" to modal,
        "navRow" to navRow,
        "categoryRow" to categoryRow,
        "pill" to pill,
        "field" to field,
        "chip" to chip,
    )
}
