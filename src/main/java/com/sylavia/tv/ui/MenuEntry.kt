package com.sylavia.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single action entry of a vertical menu.
 */
internal class MenuEntry(
    val label: String,
    val icon: ImageVector,
    val isAccent: Boolean = false,
    val action: suspend () -> Unit,
)
