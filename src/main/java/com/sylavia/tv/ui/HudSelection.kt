package com.sylavia.tv.ui

/** The HUD cursor: which row, and which item within it. */
private data class HudSelection(val row: HudRow, val index: Int)
