package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.Strings

/**
 * Lazy list item for the recently added series rail; it shows the list passed in, not one read
 * from the view model.
 */
private class RecentSeriesRailItem(
    val strings: Strings,
    val recent: List<SeriesGroup>,
    val viewModel: MainViewModel,
    val actions: ContentActions,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        SeriesRail(
            strings.recentlyAddedSeries,
            recent,
            viewModel,
            actions,
        )
    }
}
