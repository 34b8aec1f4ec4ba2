package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import com.sylavia.core.catalog.VODGroup
import com.sylavia.presentation.MainViewModel

/** One poster of the VOD rail; the first poster carries the rail's initial focus requester. */
private class VodRailItem(
    private val items: List<VODGroup>,
    private val first: FocusRequester,
    private val onSeeAll: () -> Unit,
    private val seeAll: FocusRequester,
    private val viewModel: MainViewModel,
    private val actions: ContentActions,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be below items.size; each call renders the poster at that position.
        val group = items[index]
        // Only index 0 is bound to first, so requesting first puts focus on the rail's leading
        // poster.
        Box(
            modifier = Modifier
                .width(posterWidth)
                .then(if (index == 0) Modifier.focusRequester(first) else Modifier)
                .focusProperties(remember(onSeeAll) { VodRailFocusHandler(onSeeAll, seeAll) }),
            contentAlignment = Alignment.TopStart,
        ) {
            VODPoster(group, viewModel, actions)
        }
    }
}
