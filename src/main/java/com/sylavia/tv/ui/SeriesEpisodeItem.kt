package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sylavia.core.model.Episode
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SeriesDetailViewModel

private class SeriesEpisodeItem(
    private val items: List<Episode>,
    private val viewModel: SeriesDetailViewModel,
    private val main: MainViewModel,
    private val play: (Episode) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Progress is checked for every quality's content id. Without qualities, only the episode
        // id is checked.
        val candidates = viewModel.qualitiesOf(episode)?.map { it.contentId }
            ?: listOf(episode.id)
        // The furthest progress wins, so 0.2 and 0.7 give 0.7. It is null when no candidate has
        // progress.
        val progress = candidates.mapNotNull { main.watchProgressFraction(it) }.maxOrNull()
        EpisodeCard(
            episode = episode,
            progressFraction = progress,
            onSelect = remember(play, episode) { PlayEpisodeAction(play, episode) },
        )
    }
}
