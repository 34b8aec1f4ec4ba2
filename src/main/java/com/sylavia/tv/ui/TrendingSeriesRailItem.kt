package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.Strings

/**
 * Lazy list item for the trending series rail; it uses the same trendingNow title as the movies
 * rail.
 */
private class TrendingSeriesRailItem(
    val strings: Strings,
    val viewModel: MainViewModel,
    val actions: ContentActions,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        SeriesRail(
            strings.trendingNow,
            viewModel.hubTrendingSeries,
            viewModel,
            actions,
        )
    }
}
