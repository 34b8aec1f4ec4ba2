package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.Strings

/**
 * Lazy list item for the top rated series rail, whose list comes from the view model's
 * hubTopRatedSeries.
 */
private class TopRatedSeriesRailItem(
    val strings: Strings,
    val viewModel: MainViewModel,
    val actions: ContentActions,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        SeriesRail(
            strings.topRatedSeries,
            viewModel.hubTopRatedSeries,
            viewModel,
            actions,
        )
    }
}
