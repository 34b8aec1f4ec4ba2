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
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.presentation.MainViewModel

class SeriesRailItem(
    val items: List<SeriesGroup>,
    val first: FocusRequester,
    val onSeeAll: (() -> Unit)?,
    val seeAll: FocusRequester,
    val viewModel: MainViewModel,
    val contentActions: ContentActions,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val group = items[index]
        val modifier = run {
            // Only the first poster carries `first`, so requesting it focuses the start of the
            // rail.
            val then = if (index == 0) {
                Modifier.focusRequester(first)
            } else {
                Modifier
            }
            // The width is applied before the requester, so every poster gets posterWidth whatever
            // its index.
            Modifier.width(posterWidth).then(then)
        }
        // Remembered per onSeeAll; while it is set, moving up from any poster goes to seeAll.
        Box(
            modifier = modifier
                .focusProperties(
                    remember(onSeeAll) { SeriesSeeAllFocus(onSeeAll, seeAll) },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            SeriesPoster(group, viewModel, contentActions)
        }
    }
}
