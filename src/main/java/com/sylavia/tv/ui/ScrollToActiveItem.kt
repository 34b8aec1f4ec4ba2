package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls [activeIndex] into view, leaving up to three rows above it. */
suspend fun scrollToActiveItem(listState: LazyListState, activeIndex: Int) {
    // Clamped at 0, so index 5 scrolls to row 2 and indices 0..2 scroll to the top.
    listState.scrollToItem((activeIndex - 3).coerceAtLeast(0))
}
