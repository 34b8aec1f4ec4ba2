package com.sylavia.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.MainViewModel

// This file holds part of the main screen: the series grid, the VOD and series
// poster cells, and the section header composable used on the main screen.

@Composable
fun SeriesGrid(
    groups: List<SeriesGroup>,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // Keying cells by group id lets the grid keep each cell's state when groups move.
    AdaptiveGrid(
        items = groups,
        minCellSize = 140.dp,
        key = { it.id },
    ) { group ->
        SeriesPoster(group, viewModel, actions)
    }
}

@Composable
fun VODPoster(
    group: VODGroup,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    val ch = group.primary.channel
    // Favorite state is checked and toggled over the ids of every variant, so all language
    // variants of one title share it; the primary channel's id is passed to toggleFavorite
    // separately.
    val ids = group.variants.map { it.channel.id }
    // Click handlers are remembered and keyed on what they capture, so PosterCell gets the same
    // lambda instances across recompositions and new ones only when the group, actions or menu
    // opener change.
    PosterCell(
        title = group.title,
        posterUrl = ch.logoURL,
        isFavorite = viewModel.isFavorite(ids),
        onClick = remember(actions, group) { { actions.openVOD(group) } },
        onToggleFavorite = remember(viewModel, ids, ch) {
            { viewModel.toggleFavorite(ids, ch.id) }
        },
        languageCount = group.languages.size,
        progressFraction = viewModel.watchProgressFraction(group),
        onLongClickAction = LocalOpenContentMenu.current
            .let { open -> remember(open, group) { { open(ContentMenuTarget.Vod(group)) } } },
    )
}

@Composable
fun SeriesPoster(
    group: SeriesGroup,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    val s = group.primary.series
    // Same all-variant id list as VODPoster, built from series ids.
    val ids = group.variants.map { it.series.id }
    PosterCell(
        title = group.title,
        posterUrl = s.coverURL,
        isFavorite = viewModel.isFavorite(ids),
        onClick = remember(actions, group) { { actions.openSeries(group) } },
        onToggleFavorite = remember(viewModel, ids, s) {
            { viewModel.toggleFavorite(ids, s.id) }
        },
        languageCount = group.languages.size,
        onLongClickAction = LocalOpenContentMenu.current
            .let { open -> remember(open, group) { { open(ContentMenuTarget.Series(group)) } } },
    )
}

// ============================================================ Small composables

@Composable
private fun SectionHeader(title: String) {
    DSText(
        text = title,
        style = DSFont.bodySemibold,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}
