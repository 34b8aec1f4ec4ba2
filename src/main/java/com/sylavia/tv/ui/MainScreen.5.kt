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

// Lists the favourite live channels, movies and series under section headers,
// or an empty state when there are no favourites.
@Composable
private fun FavoritesContent(viewModel: MainViewModel, actions: ContentActions) {
    val strings = LocalStrings.current
    // Keyed on `favoriteIds` so each list is recomputed when favourites change.
    val fav = viewModel.favoriteIds
    // Live groups are matched by the group itself, while movies and series are matched by id.
    val favLive = remember(fav, viewModel.liveGroups) {
        viewModel.liveGroups.filter { viewModel.isFavorite(it) }
    }
    val favVod = remember(fav, viewModel.vodChannels) {
        // Filtering runs before grouping, so the grouper only ever sees favourite movies.
        ContentGrouper.groupVOD(viewModel.vodChannels.filter { viewModel.isFavorite(it.id) })
    }
    val favSeries = remember(fav, viewModel.series) {
        ContentGrouper.groupSeries(viewModel.series.filter { viewModel.isFavorite(it.id) })
    }
    // The empty state shows only when all three lists are empty, and returning here means the
    // scrolling column is never built without a section.
    if (favLive.isEmpty() && favVod.isEmpty() && favSeries.isEmpty()) {
        EmptyState(strings.emptyFavoritesTitle, ZoltIcons.star, strings.emptyFavoritesText)
        return
    }
    // If two categories share an id, associate keeps the last name.
    val categoryNames = viewModel.categories.associate { it.id to it.name }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Each section, header included, is left out when its list is empty.
        if (favLive.isNotEmpty()) {
            SectionHeader(strings.channels)
            StaticAdaptiveGrid(favLive, cellMin = 240.dp) {
                ChannelCellFor(it, categoryNames, viewModel, actions, showNumber = true)
            }
        }
        if (favVod.isNotEmpty()) {
            SectionHeader(strings.movies)
            PosterWrapGrid(favVod) { VODPoster(it, viewModel, actions) }
        }
        if (favSeries.isNotEmpty()) {
            SectionHeader(strings.series)
            PosterWrapGrid(favSeries) { SeriesPoster(it, viewModel, actions) }
        }
    }
}
