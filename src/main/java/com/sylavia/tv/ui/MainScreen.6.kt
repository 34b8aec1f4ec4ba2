package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sylavia.core.catalog.ContentGrouper
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.LocalStrings

// Watch-later screen content: groups the saved movies and series into
// poster grids, or shows an empty state when nothing is saved.
@Composable
private fun WatchLaterContent(viewModel: MainViewModel, actions: ContentActions) {
    val s = LocalStrings.current
    // Keyed on the saved ids and the movie list, so filtering and grouping rerun only when either
    // changes, not on every recomposition.
    val groupedMovies = remember(viewModel.watchLaterIds, viewModel.vodChannels) {
        ContentGrouper.groupVOD(viewModel.vodChannels.filter { viewModel.isWatchLater(it.id) })
    }
    val groupedSeries = remember(viewModel.watchLaterIds, viewModel.series) {
        ContentGrouper.groupSeries(viewModel.series.filter { viewModel.isWatchLater(it.id) })
    }
    // Only when both groupings are empty does the empty state show; the return skips building the
    // scroll column.
    if (groupedMovies.isEmpty() && groupedSeries.isEmpty()) {
        EmptyState(s.emptyWatchLaterTitle, ZoltIcons.clock, s.emptyWatchLaterText)
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Each header appears only with its grid, so saving only series shows no movies heading.
        if (groupedMovies.isNotEmpty()) {
            SectionHeader(s.movies)
            PosterWrapGrid(groupedMovies) { group -> VODPoster(group, viewModel, actions) }
        }
        if (groupedSeries.isNotEmpty()) {
            SectionHeader(s.series)
            PosterWrapGrid(groupedSeries) { group -> SeriesPoster(group, viewModel, actions) }
        }
    }
}
