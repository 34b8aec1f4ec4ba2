package com.sylavia.designsystem.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State

/**
 * Interaction state of an interactive component. Exposes the live
 * [source] plus convenience state reads for hover (which includes focus), press and focus.
 *
 * Reading [isHovering] / [isPressed] inside composition re-composes
 * only the reading scope when the value flips.
 */
class DSInteraction internal constructor(
    val source: MutableInteractionSource,
    private val hovered: State<Boolean>,
    private val pressed: State<Boolean>,
    private val focus: State<Boolean>,
) {
    /**
     * Reads the State on every access rather than caching it, so composition tracks each read.
     */
    val isHovering: Boolean get() = hovered.value
    val isPressed: Boolean get() = pressed.value
    val focused: Boolean get() = focus.value
}
