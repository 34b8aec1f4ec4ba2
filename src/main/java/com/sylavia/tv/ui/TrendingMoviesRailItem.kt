package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.Strings

/**
 * Lazy list item for the trending movies rail, whose list comes from the view model's
 * hubTrendingVOD.
 */
private class TrendingMoviesRailItem(
    val strings: Strings,
    val viewModel: MainViewModel,
    val actions: ContentActions,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        VODRail(
            strings.trendingNow,
            viewModel.hubTrendingVOD,
            viewModel,
            actions,
        )
    }
}
